// Stand-in for the MediaPipe LLM Inference engine, which no registry here serves: only the members
// that SolbeZa calls. It runs no model: generation streams the prompt back, a word at a time.
package com.google.mediapipe.tasks.genai.llminference;

import android.content.Context;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LlmInference implements AutoCloseable {

  public enum Backend { CPU, GPU }

  /** Receives each piece of a response, then {@code done}. */
  public interface ProgressListener<T> {
    void run(T partialResult, boolean done);
  }

  private static final Pattern WORD = Pattern.compile("\\S+\\s*|\\s+");

  private final LlmInferenceOptions options;

  private LlmInference(LlmInferenceOptions options) {
    this.options = options;
  }

  public static LlmInference createFromOptions(Context context, LlmInferenceOptions options) {
    if (!new File(options.modelPath()).isFile()) {
      throw new IllegalStateException("Model file not found: " + options.modelPath());
    }
    return new LlmInference(options);
  }

  /** Streams {@code prompt} back on a thread of its own, a word at a time. */
  public void generateResponseAsync(String prompt, ProgressListener<String> listener) {
    Thread thread = new Thread(() -> {
      Matcher words = WORD.matcher(prompt);
      try {
        while (words.find()) {
          listener.run(words.group(), false);
          Thread.sleep(1);
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      listener.run("", true);
    }, "llm-inference");
    thread.start();
  }

  @Override
  public void close() {}

  /** The engine's options; the AutoValue class beside this one holds them. */
  public abstract static class LlmInferenceOptions {
    public abstract String modelPath();

    public abstract int maxTokens();

    public abstract int maxTopK();

    public abstract List<Integer> supportedLoraRanks();

    public abstract Optional<VisionModelOptions> visionModelOptions();

    public abstract Optional<Backend> preferredBackend();

    public abstract Builder toBuilder();

    /** A builder with the defaults that a caller need not set. */
    public static Builder builder() {
      return new AutoValue_LlmInference_LlmInferenceOptions.Builder()
          .setMaxTopK(40)
          .setSupportedLoraRanks(Collections.emptyList());
    }

    public abstract static class Builder {
      public abstract Builder setModelPath(String modelPath);

      public abstract Builder setMaxTokens(int maxTokens);

      public abstract Builder setMaxTopK(int maxTopK);

      public abstract Builder setSupportedLoraRanks(List<Integer> supportedLoraRanks);

      public abstract Builder setVisionModelOptions(VisionModelOptions visionModelOptions);

      public abstract Builder setPreferredBackend(Backend preferredBackend);

      abstract LlmInferenceOptions autoBuild();

      public final LlmInferenceOptions build() {
        return autoBuild();
      }
    }
  }
}
