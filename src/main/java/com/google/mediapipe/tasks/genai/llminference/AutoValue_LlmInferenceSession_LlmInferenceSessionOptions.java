/*
 * Holds one immutable set of per-session sampling values (topK, topP, temperature, randomSeed),
 * plus an optional LoRA path and optional graph options, built through the nested Builder. The
 * Builder records in a bitmask which of the four primitive values were set, and autoBuild refuses
 * to create an instance until all four are. The two Optionals start empty. toBuilder seeds a
 * Builder from an existing instance so that a copy can be changed one value at a time, and equals
 * and hashCode both cover all six values.
 */
package com.google.mediapipe.tasks.genai.llminference;

import com.google.mediapipe.tasks.genai.llminference.LlmInferenceSession.LlmInferenceSessionOptions;
import java.util.Optional;

/**
 * Autovalue implementation for {@link LlmInferenceSessionOptions}.
 */
final class AutoValue_LlmInferenceSession_LlmInferenceSessionOptions extends LlmInferenceSessionOptions {

  private final int topK;

  private final float topP;

  private final float temperature;

  private final int randomSeed;

  private final Optional<String> loraPath;

  private final Optional<GraphOptions> graphOptions;

  /**
   * Private, so instances come only from Builder.autoBuild, which has already rejected any missing
   * primitive value.
   */
  private AutoValue_LlmInferenceSession_LlmInferenceSessionOptions(
      int topK,
      float topP,
      float temperature,
      int randomSeed,
      Optional<String> loraPath,
      Optional<GraphOptions> graphOptions) {
    this.topK = topK;
    this.topP = topP;
    this.temperature = temperature;
    this.randomSeed = randomSeed;
    this.loraPath = loraPath;
    this.graphOptions = graphOptions;
  }

  @Override
  public int topK() {
    return topK;
  }

  @Override
  public float topP() {
    return topP;
  }

  @Override
  public float temperature() {
    return temperature;
  }

  @Override
  public int randomSeed() {
    return randomSeed;
  }

  @Override
  public Optional<String> loraPath() {
    return loraPath;
  }

  @Override
  public Optional<GraphOptions> graphOptions() {
    return graphOptions;
  }

  @Override
  public String toString() {
    return "LlmInferenceSessionOptions{"
        + "topK=" + topK + ", "
        + "topP=" + topP + ", "
        + "temperature=" + temperature + ", "
        + "randomSeed=" + randomSeed + ", "
        + "loraPath=" + loraPath + ", "
        + "graphOptions=" + graphOptions
        + "}";
  }

  /**
   * Accepts any LlmInferenceSessionOptions, not only this class. Floats are compared by their int
   * bits, so NaN equals NaN while 0.0f and -0.0f differ, which keeps equals consistent with
   * hashCode.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof LlmInferenceSessionOptions) {
      LlmInferenceSessionOptions that = (LlmInferenceSessionOptions) o;
      return this.topK == that.topK()
          && Float.floatToIntBits(this.topP) == Float.floatToIntBits(that.topP())
          && Float.floatToIntBits(this.temperature) == Float.floatToIntBits(that.temperature())
          && this.randomSeed == that.randomSeed()
          && this.loraPath.equals(that.loraPath())
          && this.graphOptions.equals(that.graphOptions());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds the six values in declaration order, multiplying by 1000003 before each XOR; it uses
    // the same float bits as equals, so equal objects hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= topK;
    h$ *= 1000003;
    h$ ^= Float.floatToIntBits(topP);
    h$ *= 1000003;
    h$ ^= Float.floatToIntBits(temperature);
    h$ *= 1000003;
    h$ ^= randomSeed;
    h$ *= 1000003;
    h$ ^= loraPath.hashCode();
    h$ *= 1000003;
    h$ ^= graphOptions.hashCode();
    return h$;
  }

  @Override
  public LlmInferenceSessionOptions.Builder toBuilder() {
    // The copy constructor marks every required value as set, so building the returned Builder
    // unchanged gives an object equal to this one.
    return new AutoValue_LlmInferenceSession_LlmInferenceSessionOptions.Builder(this);
  }

  static final class Builder extends LlmInferenceSessionOptions.Builder {
    private int topK;
    private float topP;
    private float temperature;
    private int randomSeed;
    private Optional<String> loraPath = Optional.empty();
    private Optional<GraphOptions> graphOptions = Optional.empty();
    /**
     * One bit per primitive: 0x1 topK, 0x2 topP, 0x4 temperature, 0x8 randomSeed, so 0xf means all
     * four were set. The fields themselves can't show this, because 0 is a valid value.
     */
    private byte set$0;
    Builder() {
    }
    Builder(LlmInferenceSessionOptions source) {
      this.topK = source.topK();
      this.topP = source.topP();
      this.temperature = source.temperature();
      this.randomSeed = source.randomSeed();
      this.loraPath = source.loraPath();
      this.graphOptions = source.graphOptions();
      // All four bits are marked because the source already holds every required value.
      set$0 = (byte) 0xf;
    }
    @Override
    public LlmInferenceSessionOptions.Builder setTopK(int topK) {
      this.topK = topK;
      set$0 |= (byte) 0x1;
      return this;
    }
    @Override
    public LlmInferenceSessionOptions.Builder setTopP(float topP) {
      this.topP = topP;
      set$0 |= (byte) 0x2;
      return this;
    }
    @Override
    public LlmInferenceSessionOptions.Builder setTemperature(float temperature) {
      this.temperature = temperature;
      set$0 |= (byte) 0x4;
      return this;
    }
    @Override
    public LlmInferenceSessionOptions.Builder setRandomSeed(int randomSeed) {
      this.randomSeed = randomSeed;
      set$0 |= (byte) 0x8;
      return this;
    }
    @Override
    public LlmInferenceSessionOptions.Builder setLoraPath(String loraPath) {
      // Optional.of throws NullPointerException on null, so a null path fails here rather than at
      // build time, and a path once set can't be cleared back to empty.
      this.loraPath = Optional.of(loraPath);
      return this;
    }
    @Override
    public LlmInferenceSessionOptions.Builder setGraphOptions(GraphOptions graphOptions) {
      this.graphOptions = Optional.of(graphOptions);
      return this;
    }
    @Override
    LlmInferenceSessionOptions autoBuild() {
      // Example: calling only setTopK and setTemperature leaves set$0 at 0x5, so the message reads
      // "Missing required properties: topP randomSeed".
      if (set$0 != (byte) 0xf) {
        StringBuilder missing = new StringBuilder();
        if ((set$0 & 0x1) == 0) {
          missing.append(" topK");
        }
        if ((set$0 & 0x2) == 0) {
          missing.append(" topP");
        }
        if ((set$0 & 0x4) == 0) {
          missing.append(" temperature");
        }
        if ((set$0 & 0x8) == 0) {
          missing.append(" randomSeed");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_LlmInferenceSession_LlmInferenceSessionOptions(
          this.topK,
          this.topP,
          this.temperature,
          this.randomSeed,
          this.loraPath,
          this.graphOptions);
    }
  }

}
