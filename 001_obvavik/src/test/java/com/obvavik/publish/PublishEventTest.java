/*
 * Checks how a publish event works out its next due date and when it counts as expired, for a
 * repeating event and for one run once.
 */
package com.obvavik.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

/**
 * When a scheduled publication is next due, and when it has expired.
 */
public class PublishEventTest {

  private static final long MINUTE = 60000L;

  @Test
  public void repeatedEventIsDueAfterItsLastStartUntilItsEnd() {
    Date start = new Date(0);
    // Arguments: start at time zero, 10 as the repeat step and an end at 25 minutes; before any
    // start, the next date is the start itself.
    PublishEvent event = new PublishEvent("e", "p", "build.xml", "publish", start, 10, new Date(25 * MINUTE));
    assertEquals(start, event.getNextDate());
    // A last start at 12 minutes gives 20 minutes, the next ten-minute step after it.
    event.setLastStartedDate(new Date(12 * MINUTE));
    assertEquals(new Date(20 * MINUTE), event.getNextDate());
    assertFalse(event.isExpired());
    // After a start at 21 minutes, the next ten-minute step is 30, which lies past the end at 25.
    event.setLastStartedDate(new Date(21 * MINUTE));
    assertTrue(event.isExpired());
  }

  @Test
  public void eventRunOnceExpiresOnceStarted() {
    // A repeat of 0 with no end date is expected to expire as soon as it has started once.
    PublishEvent event = new PublishEvent("e", "p", "build.xml", "publish", new Date(0), 0, null);
    assertFalse(event.isExpired());
    event.setLastStartedDate(new Date(MINUTE));
    assertTrue(event.isExpired());
  }
}
