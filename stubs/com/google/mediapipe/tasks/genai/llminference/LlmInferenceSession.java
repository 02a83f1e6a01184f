// Stand-in for the MediaPipe LLM Inference engine's session, which no registry here serves: only
// the options type that the AutoValue class beside it extends.
package com.google.mediapipe.tasks.genai.llminference;

import java.util.Optional;

public final class LlmInferenceSession {

  private LlmInferenceSession() {}

  public abstract static class LlmInferenceSessionOptions {
    public abstract int topK();

    public abstract float topP();

    public abstract float temperature();

    public abstract int randomSeed();

    public abstract Optional<String> loraPath();

    public abstract Optional<GraphOptions> graphOptions();

    public abstract Builder toBuilder();

    public abstract static class Builder {
      public abstract Builder setTopK(int topK);

      public abstract Builder setTopP(float topP);

      public abstract Builder setTemperature(float temperature);

      public abstract Builder setRandomSeed(int randomSeed);

      public abstract Builder setLoraPath(String loraPath);

      public abstract Builder setGraphOptions(GraphOptions graphOptions);

      abstract LlmInferenceSessionOptions autoBuild();

      public final LlmInferenceSessionOptions build() {
        return autoBuild();
      }
    }
  }
}
