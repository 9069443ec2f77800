/*
 * Covers file ASR and text summary tasks, from creation through polling to their final result.
 * created labels each creation callback, create runs one creation call and returns the task id
 * from its event, and of() gathers every later event that names a given id. Four tasks are
 * created. Three of them plus an unknown id are queued for polling, one is cancelled after its
 * first progress report, another is queued late, and then all polling is removed. The end checks
 * each task's full trail: success for the summary and ASR tasks, a single progress report for the
 * cancelled and removed ones, and one 404 failure for the unknown id.
 */
package com.pellanex.sdk.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ixbera.host.CloudHttp;
import com.pellanex.sdk.CloudTestBase;
import com.pellanex.sdk.api.IFileProcessingManager;
import com.pellanex.sdk.api.IFileTaskCreatedCallback;
import com.pellanex.sdk.api.ITaskProcessStatusListener;
import com.pellanex.sdk.core.model.FileTaskResult;
import com.pellanex.sdk.req.LanguageType;

import org.jetbrains.annotations.NotNull;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Collectors;

/**
 * File ASR and text summary tasks: sign, upload, create, then FileResultTaskPoller (a query at
 * once, then every 5 s) until the result; cancelling one task and removing all.
 */
public class FileTaskTest extends CloudTestBase {

    private IFileTaskCreatedCallback created(String name) {
        return new IFileTaskCreatedCallback() {
            @Override
            public void onTaskCreated(String taskId) {
                events.add("created " + name + " " + taskId);
            }

            @Override
            public void onError(int code, String msg) {
                events.add("created " + name + " error " + code + " " + msg);
            }
        };
    }

    private String create(String name, Runnable call) {
        call.run();
        // The event reads "created <name> <rest>". On success the returned rest is the task id; on
        // failure it starts with "error".
        String event = awaitEvent("created " + name + " ");
        assertNotNull(events.toString(), event);
        return event.substring(("created " + name + " ").length());
    }

    private String of(String taskId) {
        // Creation events are left out, and the id must stand between spaces or at the end, so one
        // id is not matched inside a longer one.
        return events.stream().filter(e -> !e.startsWith("created") && (e.endsWith(" " + taskId) || e.contains(" " + taskId + " ")))
                .collect(Collectors.joining("; "));
    }

    @Test
    public void tasksArePolledToTheirResultsUnlessCancelledOrRemoved() throws Exception {
        IFileProcessingManager files = api.getFileProcessingManager();
        files.setTaskProcessStatusListener(new ITaskProcessStatusListener() {
            @Override
            public void onProcessing(@NotNull String taskId, int percent) {
                events.add("processing " + percent + " " + taskId);
            }

            @Override
            public void onSuccess(@NotNull String taskId, @NotNull FileTaskResult result) {
                // The pieces are joined as "start-end speaker N". With no pieces the event ends in
                // " | ", which the summary check relies on.
                String pieces = result.getPieces().stream().map(p -> p.getStartTime() + "-" + p.getEndTime() + " speaker " + p.getSpeaker())
                        .collect(Collectors.joining(","));
                events.add("success " + taskId + " " + result.getText() + " | " + result.getSummary() + " | " + pieces);
            }

            @Override
            public void onFailure(@NotNull String taskId, @NotNull String message) {
                events.add("failure " + taskId + " " + message);
            }
        });
        String text = "Meet at the station at six. Then we go home together.";
        String summaryId = create("summary", () -> files.createTextSummaryTask(text, null, created("summary")));
        File pcm = new File(context.getCacheDir(), "note.pcm");
        // 32000 zero bytes are 16000 16-bit samples, which is 1 s at 16 kHz; this matches the
        // expected piece "0-1000".
        Files.write(pcm.toPath(), new byte[32000]);
        String asrId = create("asr", () -> files.createFileAsrTask(pcm, LanguageType.EN_US, false, false, 16000, "pcm", "pcm", created("asr")));
        String cancelledId = create("cancelled", () -> files.createTextSummaryTask("Never asked again.", null, created("cancelled")));
        String removedId = create("removed", () -> files.createTextSummaryTask("Removed with the rest.", null, created("removed")));

        // "task-unknown" was never created, so its query fails with a 404.
        for (String id : new String[]{summaryId, asrId, cancelledId, "task-unknown"}) {
            files.addQueryTaskId(id);
        }
        // The cancel waits for the first progress report (2001), so the cancelled task has exactly
        // one processing event.
        awaitEvent("processing 2001 " + cancelledId);
        files.cancelQueryTaskId(cancelledId);
        assertEquals("failure task-unknown Error code: 404, msg: no such task", awaitEvent("failure task-unknown"));
        Thread.sleep(1000);
        // The removed task joins the queue only after the others are already being polled.
        files.addQueryTaskId(removedId);
        awaitEvent("processing 2001 " + removedId);

        awaitEvent("success " + summaryId);
        awaitEvent("success " + asrId);
        files.removeAllQueryTask();
        // The pause gives the 5 s poller time to go past removal, so any later event would show up
        // in the checks below.
        Thread.sleep(2000);

        assertEquals("processing 2001 " + summaryId + "; success " + summaryId + " " + text + " | "
                + CloudHttp.summary(text) + " | ", of(summaryId));
        // An ASR result has no summary, so the field between the bars is empty.
        assertEquals("processing 2001 " + asrId + "; success " + asrId + " recognised 32000 bytes of pcm |  | 0-1000 speaker 0", of(asrId));
        assertEquals("processing 2001 " + cancelledId, of(cancelledId));
        assertEquals("processing 2001 " + removedId, of(removedId));
        // The unknown id fails once and is not queried again.
        assertEquals(1, events.stream().filter(e -> e.contains("task-unknown")).count());
    }
}
