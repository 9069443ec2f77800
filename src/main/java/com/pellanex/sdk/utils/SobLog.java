/*
 * Routes log messages to logcat, an optional listener and a single append-mode text file. Each
 * call passes a level filter and is split into chunks. For saving, each chunk becomes a
 * timestamped line placed in a bounded in-memory queue. A background thread, started on demand,
 * drains that queue in batches and appends them to the file while holding fileLock. The file is
 * created on first write in logDirPath (or the SDK path's "log/" directory) and renamed to a
 * backup once it exceeds MAX_LOG_SIZE_MB. close() stops the writer and closes the file, and a
 * later save starts a new writer thread.
 */
package com.pellanex.sdk.utils;

import android.text.TextUtils;
import android.util.Log;

import com.pellanex.sdk.StarBurstSdk;
import com.pellanex.sdk.core.AiAgentSdk;
import com.pellanex.sdk.core.asr.PathJoiner;
import com.pellanex.sdk.core.ntp.NtpTimeSync;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sob 日志工具类
 * 提供日志打印、保存、过滤功能
 */
public class SobLog {

    /**
     * Serves as the label for the one-argument d and e calls, and is the tag every listener call
     * receives in place of the caller's label.
     */
    public static final String TAG = "SobLog";

    // 时间格式化器
    public static final SimpleDateFormat LOG_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * show() drops everything while this is true, but logInternal only drops messages whose
     * priority is below fileLogLevel.
     */
    public static boolean isCloseLog = false; // 关闭日志（低于 fileLogLevel 的日志不再输出）
    public static boolean saveLog = true; // 设置应用是否保存log文件

    public static String logDirPath; // 自定义日志目录

    /**
     * Compared as a plain int: Log.DEBUG is 3, INFO 4 and ERROR 6. With the default INFO and
     * logging closed, i and e calls still pass but d calls are dropped.
     */
    public static volatile int fileLogLevel = Log.INFO; // 关闭日志时仍输出的最低日志等级

    public static OnLogPrintListener onLogPrintListener;

    // 单例模式的文件写入器
    public static volatile Thread writerThread;
    /**
     * Read by the writer thread and opened lazily by initLogFile. closeCurrentWriter nulls it, so
     * the next writeToFile reopens the file after an error, rotation or close.
     */
    public static volatile FileWriter currentFileWriter;
    public static final Object fileLock = new Object();

    // 有界阻塞队列缓存待写入的日志（容量限制防止内存无限增长，满时丢弃最旧日志）
    public static final BlockingQueue<String> logQueue = new LinkedBlockingQueue<>(5000);

    /**
     * Compared in bytes after an int multiplication, so 50 means 52,428,800 bytes.
     */
    public static int MAX_LOG_SIZE_MB = 50;
    public static volatile File currentLogFile; // 当前日志文件引用

    public static void setOnLogPrintListener(OnLogPrintListener onLogPrintListener) {
        SobLog.onLogPrintListener = onLogPrintListener;
    }

    public interface OnLogPrintListener {
        void onPrint(String tag, String msg);
    }

    /**
     * Takes effect only the next time initLogFile runs: before the first write, or after a
     * rotation or write error. An already open file keeps being used.
     */
    public static void setLogDir(String logDir) {
        String logPath = logDir;
        if (!logPath.endsWith(File.separator)) {
            logPath = PathJoiner.concat(logPath, File.separator);
        }
        logDirPath = logPath;
    }

    /**
     * Always logs at DEBUG and ignores fileLogLevel, and it does not check for an SDK context.
     * Chunks are 800 minus the label length: label "Net" with a 1,600-char message gives chunks of
     * 797, 797 and 6, and only the final 6-char chunk reaches the listener.
     */
    public static void show(String lable, String msg) {
        if (isCloseLog) {
            return;
        }
        int index = 800 - lable.length();
        while (msg.length() > index) {
            String logTail = msg.substring(0, index);
            msg = msg.substring(index);
            printLog(lable, logTail, Log.DEBUG);
            if (saveLog) {
                saveInFile(lable, logTail, Log.DEBUG);
            }
        }
        printLog(lable, msg, Log.DEBUG);
        if (saveLog) {
            saveInFile(lable, msg, Log.DEBUG);
        }
        OnLogPrintListener listener = onLogPrintListener;
        if (listener != null) {
            listener.onPrint(TAG, msg);
        }
    }

    public static void i(String lable, String msg) {
        logInternal(lable, msg, Log.INFO);
    }

    public static void d(String msg) {
        logInternal(TAG, msg, Log.DEBUG);
    }

    public static void d(String lable, String msg) {
        logInternal(lable, msg, Log.DEBUG);
    }

    public static void e(String msg) {
        logInternal(TAG, msg, Log.ERROR);
    }

    public static void e(String lable, String msg) {
        logInternal(lable, msg, Log.ERROR);
    }

    /**
     * Returns before doing anything while the SDK has no context, so messages logged before
     * initialization are lost. Otherwise it chunks like show(), and the listener receives only the
     * last chunk.
     */
    public static void logInternal(String label, String msg, int priority) {
        if (StarBurstSdk.getInstance().getSdkContext() == null) {
            return;
        }
        // Passes when logging is open, or when it is closed but priority is at least fileLogLevel.
        if (!isCloseLog || priority >= fileLogLevel) {
            int index = 800 - label.length();
            while (msg.length() > index) {
                String logTail = msg.substring(0, index);
                msg = msg.substring(index);
                printLog(label, logTail, priority);
                if (saveLog) {
                    saveInFile(label, logTail, priority);
                }
            }
            printLog(label, msg, priority);
            OnLogPrintListener listener = onLogPrintListener;
            if (listener != null) {
                listener.onPrint(TAG, msg);
            }
            if (saveLog) {
                saveInFile(label, msg, priority);
            }
        }
    }

    /**
     * Only ERROR reaches logcat. DEBUG, INFO and other levels print nothing to the console, though
     * they are still saved and passed to the listener.
     */
    public static void printLog(String lable, String msg, int priority) {
        switch (priority) {
            case Log.DEBUG:
                break;
            case Log.INFO:
                break;
            case Log.ERROR:
                Log.e(lable, msg);
                break;
            default:
                break;
        }
    }

    /**
     * Produces lines shaped like "<time> [I] Net: connected". Enqueuing never blocks the caller,
     * and the writer thread is started if it is not running.
     */
    public static void saveInFile(String lable, String msg, int priority) {
        String time;
        synchronized (LOG_TIME_FORMAT) {
            time = LOG_TIME_FORMAT.format(new Date());
        }
        String logContent = String.format("%s [%s] %s: %s",
                time,
                logLevelToString(priority), lable, msg);

        // offer 非阻塞，满时丢弃旧日志
        if (!logQueue.offer(logContent)) {
            // The queue is FIFO, so poll removes the oldest waiting line to make room.
            logQueue.poll(); // 移除最旧的日志
            logQueue.offer(logContent); // 添加新日志
        }
        startWriterThreadIfNeeded();
    }

    /**
     * Any level other than DEBUG, INFO and ERROR, such as WARN or VERBOSE, is written as "D".
     */
    public static String logLevelToString(int level) {
        switch (level) {
            case Log.DEBUG:
                return "D";
            case Log.INFO:
                return "I";
            case Log.ERROR:
                return "E";
            default:
                return "D";
        }
    }

    /**
     * Class-level synchronization keeps concurrent savers from starting two writers. A writer that
     * has finished or was closed is replaced by a new one.
     */
    public static synchronized void startWriterThreadIfNeeded() {
        if (writerThread == null || !writerThread.isAlive()) {
            writerThread = new Thread("LogWriter") {
                @Override
                public void run() {
                    List<String> batch = new ArrayList<>(100);
                    while (!currentThread().isInterrupted()) {
                        try {
                            // Waits up to 100 ms for one line, then drains at most 99 more, so
                            // each file write handles at most 100 lines. An empty poll loops back
                            // to recheck the interrupt flag.
                            String first = logQueue.poll(100, TimeUnit.MILLISECONDS);
                            if (first != null) {
                                batch.add(first);
                                logQueue.drainTo(batch, 99);
                            }
                            if (!batch.isEmpty()) {
                                writeToFile(batch);
                                batch.clear();
                            }
                        } catch (InterruptedException e) {
                            // An interrupt from close() ends the loop. Lines still waiting in
                            // logQueue stay there until a later save starts a new writer.
                            break;
                        }
                    }
                    flushRemainingLogs(batch);
                }
            };
            writerThread.start();
        }
    }

    /**
     * Holding fileLock across the whole batch means rotation, close and the getters never run in
     * the middle of a batch. On IOException the writer is closed and nulled, the failed batch is
     * not retried, and the next batch reopens the file.
     */
    public static void writeToFile(List<String> logs) {
        synchronized (fileLock) {
            try {
                // On the first call currentLogFile is still null, so no rotation happens and
                // initLogFile opens the file.
                checkAndRotateFile();
                if (currentFileWriter == null) {
                    initLogFile();
                }
                for (String log : logs) {
                    currentFileWriter.append(log).append("\n");
                }
                currentFileWriter.flush();
            } catch (IOException e) {
                Log.e(TAG, "Log write failed", e);
                closeCurrentWriter();
            }
        }
    }

    /**
     * When no directory was set, the SDK path plus "log/" is used and also stored in logDirPath.
     * Append mode makes a restart continue the existing file.
     */
    public static void initLogFile() throws IOException {
        if (TextUtils.isEmpty(logDirPath)) {
            logDirPath = AiAgentSdk.getInstance().getSdkPath() + "log/";
        }

        File logDir = new File(logDirPath);
        if (!logDir.exists() && !logDir.mkdirs()) {
            throw new IOException("Cannot create log directory: " + logDirPath);
        }

        currentLogFile = new File(logDir, "starburstsdk_log.txt");
        currentFileWriter = new FileWriter(currentLogFile, true);
    }

    public static void checkAndRotateFile() throws IOException {
        // The length is read from disk, and each batch is flushed, so it includes everything
        // written. The backup name carries the NTP-adjusted time, so successive rotations get
        // different names.
        if (currentLogFile != null && currentLogFile.length() > MAX_LOG_SIZE_MB * 1024 * 1024) {
            File backup = new File(currentLogFile.getParent(),
                    "starburst_log_old_" +
                            NtpTimeSync.getAdjustedTime() + ".txt"
            );
            // The writer is closed before the rename, and a fresh file with the original name is
            // then opened.
            closeCurrentWriter();
            currentLogFile.renameTo(backup);
            initLogFile(); // 重新创建日志文件
        }
    }

    /**
     * Runs on the writer thread as it exits. fileLock is reentrant, so the nested lock in
     * writeToFile does not block.
     */
    public static void flushRemainingLogs(List<String> remaining) {
        synchronized (fileLock) {
            if (!remaining.isEmpty()) {
                writeToFile(remaining);
                remaining.clear();
            }
            closeCurrentWriter();
        }
    }

    /**
     * Waits at most one second for the writer, then closes the file under fileLock even if the
     * thread is still running. If the caller is interrupted during the wait, its interrupt status
     * is restored.
     */
    public static void close() {
        if (writerThread != null) {
            writerThread.interrupt();
            try {
                writerThread.join(1000); // 等待最多1秒
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            synchronized (fileLock) {
                closeCurrentWriter();
            }
            writerThread = null;
        }
    }

    public static void closeCurrentWriter() {
        try {
            if (currentFileWriter != null) {
                currentFileWriter.close();
                // The field is nulled only after a successful close; if close throws, the old
                // writer stays referenced.
                currentFileWriter = null;
            }
        } catch (IOException e) {
            Log.e(TAG, "Close writer failed", e);
        }
    }

    /**
     * Returns null when no file has been opened in this process or the file has been deleted.
     */
    public static File getCurrentLogFile() {
        synchronized (fileLock) {
            return currentLogFile != null && currentLogFile.exists() ? currentLogFile : null;
        }
    }

    /**
     * 获取当前日志文件路径
     */
    public static String getLogFile() {
        synchronized (fileLock) {
            if (currentLogFile != null && currentLogFile.exists()) {
                return currentLogFile.getAbsolutePath();
            }
            // Falls back to the default location without opening anything, so it can find a file
            // left by an earlier run, and returns null if none exists.
            String path = !TextUtils.isEmpty(logDirPath)
                    ? logDirPath
                    : AiAgentSdk.getInstance().getSdkPath() + "log/";
            if (!path.endsWith(File.separator)) {
                path += File.separator;
            }
            File logFile = new File(path, "starburstsdk_log.txt");
            return logFile.exists() ? logFile.getAbsolutePath() : null;
        }
    }
}
