package com.obvavik.publish.ant;

import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.input.InputHandler;
import org.apache.tools.ant.input.InputRequest;

/**
 * Supplies the inputs given to the publication to Ant.
 * 
 * <p>This gets called if <code>&lt;input&gt;</code> appears in a build file.
 */
public class AntInputHandler implements InputHandler {
  private final Map<String, String> inputs = new HashMap<String, String>();
  /**
   * The inputs are copied, so later changes to the caller's map do not reach the build. A null map
   * fails here.
   */
  public AntInputHandler(Map<String, String> inputs) {
    this.inputs.putAll(inputs);
  }
      
  public void handleInput(InputRequest req) throws BuildException {
    String input = this.inputs.get(req.getPrompt());
    // The prompt text is the lookup key. A prompt with no matching input fails the build instead
    // of waiting for console input.
    if (input == null) throw new BuildException("No input for: "+req.getPrompt());
    req.setInput(input);
  }
}
