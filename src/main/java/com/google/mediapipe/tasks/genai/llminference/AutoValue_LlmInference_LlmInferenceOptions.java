/*
 * Holds one immutable set of engine-wide options: a model path, token and topK limits, a list of
 * supported LoRA ranks, and optional vision-model and preferred-backend settings, all built
 * through the nested Builder. Required values are tracked in two ways. The two ints use bits in a
 * byte mask, while modelPath and supportedLoraRanks count as unset while null and are rejected as
 * null in their setters. autoBuild checks both kinds together and reports every missing name at
 * once. toBuilder copies an instance back into a Builder, and equals and hashCode cover all six
 * values.
 */
package com.google.mediapipe.tasks.genai.llminference;

import com.google.mediapipe.tasks.genai.llminference.LlmInference.Backend;
import com.google.mediapipe.tasks.genai.llminference.LlmInference.LlmInferenceOptions;
import java.util.List;
import java.util.Optional;

/**
 * Autovalue implementation for {@link LlmInferenceOptions}.
 */
final class AutoValue_LlmInference_LlmInferenceOptions extends LlmInferenceOptions {

  private final String modelPath;

  private final int maxTokens;

  private final int maxTopK;

  private final List<Integer> supportedLoraRanks;

  private final Optional<VisionModelOptions> visionModelOptions;

  private final Optional<Backend> preferredBackend;

  /**
   * Private, so instances come only from Builder.autoBuild, after it has checked that no required
   * value is missing.
   */
  private AutoValue_LlmInference_LlmInferenceOptions(
      String modelPath,
      int maxTokens,
      int maxTopK,
      List<Integer> supportedLoraRanks,
      Optional<VisionModelOptions> visionModelOptions,
      Optional<Backend> preferredBackend) {
    this.modelPath = modelPath;
    this.maxTokens = maxTokens;
    this.maxTopK = maxTopK;
    this.supportedLoraRanks = supportedLoraRanks;
    this.visionModelOptions = visionModelOptions;
    this.preferredBackend = preferredBackend;
  }

  @Override
  public String modelPath() {
    return modelPath;
  }

  @Override
  public int maxTokens() {
    return maxTokens;
  }

  @Override
  public int maxTopK() {
    return maxTopK;
  }

  @Override
  public List<Integer> supportedLoraRanks() {
    return supportedLoraRanks;
  }

  @Override
  public Optional<VisionModelOptions> visionModelOptions() {
    return visionModelOptions;
  }

  @Override
  public Optional<Backend> preferredBackend() {
    return preferredBackend;
  }

  @Override
  public String toString() {
    return "LlmInferenceOptions{"
        + "modelPath=" + modelPath + ", "
        + "maxTokens=" + maxTokens + ", "
        + "maxTopK=" + maxTopK + ", "
        + "supportedLoraRanks=" + supportedLoraRanks + ", "
        + "visionModelOptions=" + visionModelOptions + ", "
        + "preferredBackend=" + preferredBackend
        + "}";
  }

  /**
   * Matches any LlmInferenceOptions. The lists are compared with List.equals, so the same ranks in
   * a different order make two options unequal.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof LlmInferenceOptions) {
      LlmInferenceOptions that = (LlmInferenceOptions) o;
      return this.modelPath.equals(that.modelPath())
          && this.maxTokens == that.maxTokens()
          && this.maxTopK == that.maxTopK()
          && this.supportedLoraRanks.equals(that.supportedLoraRanks())
          && this.visionModelOptions.equals(that.visionModelOptions())
          && this.preferredBackend.equals(that.preferredBackend());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds the six values in declaration order, multiplying by 1000003 before each XOR, so it
    // stays consistent with equals.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= modelPath.hashCode();
    h$ *= 1000003;
    h$ ^= maxTokens;
    h$ *= 1000003;
    h$ ^= maxTopK;
    h$ *= 1000003;
    h$ ^= supportedLoraRanks.hashCode();
    h$ *= 1000003;
    h$ ^= visionModelOptions.hashCode();
    h$ *= 1000003;
    h$ ^= preferredBackend.hashCode();
    return h$;
  }

  @Override
  public LlmInferenceOptions.Builder toBuilder() {
    return new AutoValue_LlmInference_LlmInferenceOptions.Builder(this);
  }

  static final class Builder extends LlmInferenceOptions.Builder {
    private String modelPath;
    private int maxTokens;
    private int maxTopK;
    private List<Integer> supportedLoraRanks;
    private Optional<VisionModelOptions> visionModelOptions = Optional.empty();
    private Optional<Backend> preferredBackend = Optional.empty();
    /**
     * Only the two ints need bits here: 0x1 maxTokens and 0x2 maxTopK, so 0x3 means both were set.
     * The reference-typed required values use null as their unset state instead.
     */
    private byte set$0;
    Builder() {
    }
    Builder(LlmInferenceOptions source) {
      this.modelPath = source.modelPath();
      this.maxTokens = source.maxTokens();
      this.maxTopK = source.maxTopK();
      this.supportedLoraRanks = source.supportedLoraRanks();
      this.visionModelOptions = source.visionModelOptions();
      this.preferredBackend = source.preferredBackend();
      // Only the two int bits are marked, because modelPath and supportedLoraRanks are already
      // non-null when copied from a built instance.
      set$0 = (byte) 0x3;
    }
    @Override
    public LlmInferenceOptions.Builder setModelPath(String modelPath) {
      // Rejecting null here keeps null free to mean "not set", which autoBuild relies on.
      if (modelPath == null) {
        throw new NullPointerException("Null modelPath");
      }
      this.modelPath = modelPath;
      return this;
    }
    @Override
    public LlmInferenceOptions.Builder setMaxTokens(int maxTokens) {
      this.maxTokens = maxTokens;
      set$0 |= (byte) 0x1;
      return this;
    }
    @Override
    public LlmInferenceOptions.Builder setMaxTopK(int maxTopK) {
      this.maxTopK = maxTopK;
      set$0 |= (byte) 0x2;
      return this;
    }
    @Override
    public LlmInferenceOptions.Builder setSupportedLoraRanks(List<Integer> supportedLoraRanks) {
      if (supportedLoraRanks == null) {
        throw new NullPointerException("Null supportedLoraRanks");
      }
      this.supportedLoraRanks = supportedLoraRanks;
      return this;
    }
    @Override
    public LlmInferenceOptions.Builder setVisionModelOptions(VisionModelOptions visionModelOptions) {
      // Optional.of throws NullPointerException on null, and a value once set can't be cleared
      // back to empty.
      this.visionModelOptions = Optional.of(visionModelOptions);
      return this;
    }
    @Override
    public LlmInferenceOptions.Builder setPreferredBackend(Backend preferredBackend) {
      // Same rule as setVisionModelOptions: a null backend throws here.
      this.preferredBackend = Optional.of(preferredBackend);
      return this;
    }
    @Override
    LlmInferenceOptions autoBuild() {
      // Example: calling only setModelPath and setMaxTopK leaves set$0 at 0x2 and
      // supportedLoraRanks null, so the message reads "Missing required properties: maxTokens
      // supportedLoraRanks". The names follow the order of the checks below.
      if (set$0 != (byte) 0x3
          || this.modelPath == null
          || this.supportedLoraRanks == null) {
        StringBuilder missing = new StringBuilder();
        if (this.modelPath == null) {
          missing.append(" modelPath");
        }
        if ((set$0 & 0x1) == 0) {
          missing.append(" maxTokens");
        }
        if ((set$0 & 0x2) == 0) {
          missing.append(" maxTopK");
        }
        if (this.supportedLoraRanks == null) {
          missing.append(" supportedLoraRanks");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_LlmInference_LlmInferenceOptions(
          this.modelPath,
          this.maxTokens,
          this.maxTopK,
          this.supportedLoraRanks,
          this.visionModelOptions,
          this.preferredBackend);
    }
  }

}
