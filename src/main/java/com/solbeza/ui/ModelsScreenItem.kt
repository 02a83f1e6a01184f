/*
 * Renders one entry of the models list as a ModelCard. The card's flags come from the shared load
 * state, and its buttons send actions with this model's id to MainViewModel.
 */
package com.solbeza.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.solbeza.data.ModelState

@Composable
internal fun ModelsScreenItem(
    itemScope: LazyItemScope,
    index: Int,
    items: List<Any?>,
    viewModel: MainViewModel,
    modelLoadState: () -> ModelLoadState,
) {
    // Fails with a ClassCastException unless every entry in items is a ModelState.
    val modelState = items[index] as ModelState
    // The load state is read through the lambda at each use. A card counts as loaded only when
    // loadedModelId equals its id, so a null loadedModelId leaves every card with a non-null id
    // unloaded.
    ModelCard(
        modelState = modelState,
        isLoaded = modelLoadState().loadedModelId == modelState.info.id,
        // Loading with no model id yet means this load is still in progress.
        isLoading = modelLoadState().status == ModelLoadStatus.LOADING
            && modelLoadState().loadedModelId == null,
        onDownload = { viewModel.downloadModel(modelState.info.id) },
        onCancel = { viewModel.cancelDownload(modelState.info.id) },
        onLoad = { viewModel.loadModel(modelState.info.id) },
        onUnload = { viewModel.unloadModel() },
        onDelete = { viewModel.deleteModel(modelState.info.id) },
    )
}
