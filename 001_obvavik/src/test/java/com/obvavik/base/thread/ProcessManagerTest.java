package com.obvavik.base.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A process thread started by the manager reports its stages while it runs and its end after.
 */
public class ProcessManagerTest {

  @Test
  public void startedThreadReportsStagesAndEnd() throws Exception {
    Steps steps = new Steps();
    ProcessManager manager = ProcessManager.getInstance();
    manager.start(steps);
    String id = steps.getThreadID();
    assertNotNull(id);
    assertTrue(steps.started.await(5, TimeUnit.SECONDS));
    // while it runs
    assertSame(steps, manager.getThread(id));
    String running = steps.toXML();
    assertTrue(running, running.contains("status=\"inprogress\"") && running.contains("finished=\"false\""));
    steps.proceed.countDown();
    for (int i = 0; i < 100 && !steps.isFinished(); i++) Thread.sleep(50);
    // after it ends
    String done = manager.getThread(id).toXML();
    assertTrue(done, done.contains("status=\"completed\"") && done.contains("finished=\"true\""));
    assertTrue(done, done.contains("message=\"Item 2 is odd\"") && done.contains("<progress done=\"3\"/>"));
    List<ProcessStage> stages = steps.getStages();
    assertEquals(ProcessStage.Status.WARNING, stages.get(stages.size() - 2).getStatus());
    assertTrue(steps.hasError() == false);
    manager.clearIfFinished(id);
    assertEquals(null, manager.getThread(id));
  }

  @Test
  public void failureIsNotOverriddenByComplete() {
    Steps steps = new Steps();
    steps.fail = true;
    steps.proceed.countDown();
    ProcessManager.getInstance().prepareForStart(steps, false);
    steps.run();
    assertEquals(ProcessStage.Status.FAILED, steps.getCurrentStatus().getStatus());
    assertTrue(steps.hasError() && steps.isFinished());
  }

  /** Reports a few stages, waiting in the middle. */
  private static final class Steps extends ProcessThread {
    final CountDownLatch started = new CountDownLatch(1);
    final CountDownLatch proceed = new CountDownLatch(1);
    boolean fail = false;
    int done = 0;

    Steps() {
      super("tester", "Counting items", null);
    }

    @Override
    public void process() {
      updateStatus(ProcessStage.Status.INPROGRESS, "Item 1");
      this.done = 1;
      this.started.countDown();
      try {
        this.proceed.await(5, TimeUnit.SECONDS);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
      }
      if (this.fail) {
        fail("Stopped");
        complete(null);
        return;
      }
      updateStatus(ProcessStage.Status.WARNING, "Item 2 is odd");
      this.done = 3;
      complete("3 items");
    }

    @Override
    public void writeThreadElements(com.obvavik.base.serial.OutputPrinter out) {
      out.startObject("progress");
      out.field("done", this.done);
      out.endObject();
    }
  }

}
