package com.obvavik.layout.content;

import static org.junit.Assert.assertEquals;

import com.obvavik.layout.content.UIProcessResult.Status;

import java.util.Arrays;

import org.junit.Test;

/**
 * The status of a component from the results of its contents.
 */
public final class UIProcessResultTest {

  @Test
  public void aFailedContentIsNotMaskedByOneThatSucceeded() {
    for (Status failed : new Status[] {Status.NOT_FOUND, Status.FORBIDDEN, Status.UNAUTHORIZED}) {
      assertEquals(failed, UIProcessResult.toStatus(Arrays.asList(new UIProcessResult("", 0, Status.OK),
          new UIProcessResult("", 0, failed))));
    }
  }

}
