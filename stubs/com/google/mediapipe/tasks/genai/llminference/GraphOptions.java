// Stand-in for the MediaPipe LLM Inference engine, which no registry here serves: a type only.
package com.google.mediapipe.tasks.genai.llminference;

public abstract class GraphOptions {}
