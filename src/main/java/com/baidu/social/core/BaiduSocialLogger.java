/*
 * Static logging that stays off until on() is called. Each call then writes to logcat and, on a
 * new thread, appends a timestamped line to an in-memory buffer guarded by mSyn. When the buffer
 * reaches 30 lines, it is appended to sslog1.txt or sslog2.txt at the external storage root and
 * cleared. The two files alternate at 5 MB: the first write after the current file reaches the
 * limit deletes the other file and continues there. enablePreciousLog replaces the tag in each
 * line with the caller's method, file and line.
 */
package com.baidu.social.core;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BaiduSocialLogger {

    private static final String TAG = "BaiduSSLog";
    /**
     * Current file, 1 or 2; initIndex sets it on the first commit and commitLog flips it on
     * rotation.
     */
    private static int mCurFileIndex = 1;
    private static boolean m_bInit = false;
    private static final int mMaxArrayCount = 30;
    /**
     * 5 x 1024 x 1024 = 5,242,880 bytes. The size is checked before writing, so a file can pass it
     * by up to one buffer.
     */
    private static final int mMaxLogLength = 1024 * 1024 * 5; //单个日志文件最大容量
    /**
     * SimpleDateFormat is not thread-safe; it is used only inside the mSyn lock.
     */
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat mFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    /**
     * Resolved once, when the class loads.
     */
    private static final String LOG_FILE_NAME_PATH = Environment
            .getExternalStorageDirectory().getPath() + "/";

    private static boolean logger_on = false;
    private static boolean logger_precious = false;

    /**
     * Lock for mLogArray and the files. logToFile already holds it when it calls commit, which
     * locks again; that works because Java monitors are reentrant.
     */
    private static Integer mSyn = 0;

    public static void commit() {
        if (logger_on) {
            synchronized (mSyn) {
                commitLog();
            }
        }
    }

    public static void on() {
        logger_on = true;
    }

    public static void enablePreciousLog() {
        logger_precious = true;
    }

    private static ArrayList<String> mLogArray = new ArrayList<String>();

    /**
     * Resumes with the more recently modified file. A missing or unreadable file counts as time 0
     * and ties go to file 2, so with neither file present logging starts in sslog2.txt. It runs
     * once per process.
     */
    private static void initIndex() {
        if (m_bInit)
            return;

        long lm1 = 0;
        long lm2 = 0;
        File file1 = new File(LOG_FILE_NAME_PATH + "sslog1.txt");
        File file2 = new File(LOG_FILE_NAME_PATH + "sslog2.txt");
        try {
            if (file1.exists()) {
                lm1 = file1.lastModified();
            }
        } catch (SecurityException e) {

        }

        try {
            if (file2.exists()) {
                lm2 = file2.lastModified();
            }
        } catch (SecurityException e) {

        }

        if (lm2 >= lm1) {
            mCurFileIndex = 2;
        }
        m_bInit = true;
    }

    /**
     * Checks neither logger_on nor the lock, so callers must hold mSyn while the buffer can
     * change. It writes the whole buffer without clearing it, and a failure is only printed.
     */
    public static void commitLog() {
        initIndex();
        try {
            String sdState = Environment.getExternalStorageState();

            // Nothing is written unless external storage is mounted; logToFile still clears the
            // buffer afterwards.
            if (sdState.equals(Environment.MEDIA_MOUNTED)) {
                File logFile = null;
                if (mCurFileIndex == 1) {
                    logFile = new File(LOG_FILE_NAME_PATH + "sslog1.txt");
                    // Example: if sslog1.txt is 5,242,880 bytes or more, this write deletes
                    // sslog2.txt, starts it fresh, and index 2 stays until that file fills.
                    if (logFile.length() >= mMaxLogLength) {
                        logFile = new File(LOG_FILE_NAME_PATH + "sslog2.txt");
                        logFile.delete();
                        mCurFileIndex = 2;

                    }
                } else {
                    logFile = new File(LOG_FILE_NAME_PATH + "sslog2.txt");
                    if (logFile.length() >= mMaxLogLength) {
                        logFile = new File(LOG_FILE_NAME_PATH + "sslog1.txt");
                        logFile.delete();
                        mCurFileIndex = 1;
                    }
                }
                if (!logFile.exists()) {
                    logFile.createNewFile();
                }
                FileOutputStream fileOutStream = new FileOutputStream(logFile,
                        true);
                try {
                    for (String log : mLogArray) {
                        // getBytes uses the platform default charset.
                        fileOutStream.write(log.getBytes());
                    }
                } finally {
                    fileOutStream.close();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void logToFile(final String strLog) {
        // One thread per message. Lines enter the buffer in lock order rather than call order, and
        // each timestamp is taken when its thread gets the lock.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (mSyn) {
                    mLogArray.add(mFormat.format(new Date(System
                            .currentTimeMillis()))
                            + "\t" + strLog + "\r\n");
                    if (mLogArray.size() >= mMaxArrayCount) {
                        // Goes through commit, so files are written only while logging is on; the
                        // buffer is cleared either way.
                        commit();
                        mLogArray.clear();
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Same steps as d with the fixed TAG.
     */
    public static void debug(String msg) {
        if (logger_on) {
            msg = composeLoggerString(TAG, msg);
            Log.d(TAG, msg);
            logToFile(msg);
        }
    }

    /**
     * A null message is dropped before the logger_on check, and a null tag falls back to TAG; i, w
     * and e follow the same steps.
     */
    public static void d(String tag, String msg) {
        if (null == msg) {
            return;
        }

        if (null == tag) {
            tag = TAG;
        }

        if (logger_on) {
            msg = composeLoggerString(tag, msg);
            Log.d(tag, msg);
            logToFile(msg);
        }
    }

    public static void i(String tag, String msg) {
        if (null == msg) {
            return;
        }

        if (null == tag) {
            tag = TAG;
        }

        if (logger_on) {
            msg = composeLoggerString(tag, msg);
            Log.i(tag, msg);
            logToFile(msg);
        }
    }

    public static void w(String tag, String msg) {
        if (null == msg) {
            return;
        }

        if (null == tag) {
            tag = TAG;
        }

        if (logger_on) {
            msg = composeLoggerString(tag, msg);
            Log.w(tag, msg);
            logToFile(msg);
        }
    }

    public static void e(String tag, String msg) {
        if (null == msg) {
            return;
        }

        if (null == tag) {
            tag = TAG;
        }

        if (logger_on) {
            msg = composeLoggerString(tag, msg);
            Log.e(tag, msg);
            logToFile(msg);
        }
    }

    private static String composeLoggerString(String tag, String msg) {
        StringBuilder sb = new StringBuilder();
        if (logger_precious) {
            StackTraceElement[] ste = new Throwable().getStackTrace();
            // Index 2 is the logging method's caller: 0 is this method and 1 is d, i, w, e or
            // debug.
            StackTraceElement curSte = ste[2];
            sb.append(msg);
            sb.append("@");
            sb.append(curSte.getMethodName());
            sb.append("(...)");
            sb.append("(");
            sb.append(curSte.getFileName());
            sb.append(":");
            sb.append(curSte.getLineNumber());
            sb.append(")");
        } else {
            // Precious output carries the caller's location but no tag; this branch carries the
            // tag but no location.
            sb.append(tag);
            sb.append("\t");
            sb.append(msg);
        }
        return sb.toString();
    }

}
