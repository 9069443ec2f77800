/*
 * Estimates how far the local clock is from network time and exposes an adjusted clock. syncTime
 * starts a background thread that asks the listed NTP servers in order, stops at the first reply,
 * and stores the difference in the shared volatile timeOffset. getAdjustedTime adds that offset to
 * the system clock on any thread. Before a sync succeeds, and whenever the measured gap is under
 * ten seconds, the offset stays 0 and adjusted time equals system time.
 */
package com.pellanex.sdk.core.ntp;

import com.pellanex.sdk.StringConcatLogger;
import com.pellanex.sdk.utils.SobLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;

public class NtpTimeSync {
    public static final String TAG = "NtpTimeSync";
    /**
     * Milliseconds each receive may wait before that server counts as failed and the next one is
     * tried.
     */
    public static final int TIMEOUT = 500;

    public static volatile long timeOffset = 0;

    public static final List<String> NTP_SERVERS = Arrays.asList(
            "ntp.ntsc.ac.cn",    // 国家授时中心
            "ntp.aliyun.com",    // 阿里云
            "ntp.tencent.com",   // 腾讯云
            "ntp.sjtu.edu.cn",   // 上海交通大学
            "cn.ntp.org.cn"      // 中国NTP服务器池
    );

    public static long getAdjustedTime() {
        if (timeOffset == 0) {
            SobLog.d(TAG, "Time offset is 0. NTP sync might have failed. Using system time.");
        }
        // The zero check cannot tell a failed sync from a small measured gap, because both leave
        // the offset at 0.
        return System.currentTimeMillis() + timeOffset;
    }

    public static void syncTime() {
        // Returns immediately. If every server fails, the thread ends without touching timeOffset,
        // so any earlier value stays in place.
        new Thread(() -> {
            for (String server : NTP_SERVERS) {
                StringConcatLogger.concatAndLog("Trying to connect to NTP server: ", server, TAG);

                DatagramSocket socket = null;
                try {
                    // A failed name lookup is an IOException, so the loop moves on to the next
                    // server just as it does after a timeout.
                    InetAddress address = InetAddress.getByName(server);
                    socket = new DatagramSocket();
                    socket.setSoTimeout(TIMEOUT);

                    // Send request packet
                    byte[] buf = new byte[48];
                    buf[0] = 0x1B; // NTP v3, client mode
                    DatagramPacket request = new DatagramPacket(buf, buf.length, address, 123);

                    // Receive response packet
                    DatagramPacket response = new DatagramPacket(new byte[48], 48);

                    long requestTime = System.currentTimeMillis();
                    socket.send(request);
                    socket.receive(response);
                    long responseTime = System.currentTimeMillis();

                    // 解析NTP响应，提取服务器时间戳
                    byte[] data = response.getData();

                    // 从响应包中提取关键时间戳
                    long originateTimestamp = ((long)(data[16] & 0xFF) << 24) |
                            ((long)(data[17] & 0xFF) << 16) |
                            ((long)(data[18] & 0xFF) << 8) |
                            (data[19] & 0xFF);

                    long receiveTimestamp = ((long)(data[32] & 0xFF) << 24) |
                            ((long)(data[33] & 0xFF) << 16) |
                            ((long)(data[34] & 0xFF) << 8) |
                            (data[35] & 0xFF);

                    // Bytes 40 to 43 hold the whole seconds of the server's transmit time. The
                    // fraction bytes are not read, so the result has one-second resolution.
                    // Casting to long before shifting keeps a top byte of 0x80 or more from making
                    // the value negative.
                    long transmitTimestamp = ((long)(data[40] & 0xFF) << 24) |
                            ((long)(data[41] & 0xFF) << 16) |
                            ((long)(data[42] & 0xFF) << 8) |
                            (data[43] & 0xFF);

                    // 将NTP时间戳转换为毫秒时间戳
                    // NTP时间戳是从1900年1月1日开始的秒数
                    // Unix时间戳是从1970年1月1日开始的毫秒数
                    // 差值为1900年至1970年之间的秒数
                    long ntpTime = ((transmitTimestamp - 2208988800L) * 1000L);

                    // 计算时间偏移量
                    long offset = ntpTime - requestTime;

                    // Example: if the converted server time is 15,000 ms ahead of requestTime, the
                    // offset is stored as 15000, while a 9,500 ms gap is stored as 0.
                    if (Math.abs(offset) < 10000) { // 10秒
                        timeOffset = 0;
                        SobLog.d(TAG, "Time offset is within 10 seconds. Setting offset to 0.");
                    } else {
                        timeOffset = offset;
                    }

                    SobLog.d(TAG, "Successfully synced time with server: " + server + ". Time offset: " + timeOffset + " ms");

                    socket.close();
                    return; // Success, exit the loop
                } catch (SocketTimeoutException e) {
                    SobLog.e(TAG, "Connection to NTP server " + server + " timed out after " + TIMEOUT + " ms.");
                } catch (IOException e) {
                    SobLog.e(TAG, "Failed to connect to NTP server: " + server + ". Error: " + e.getMessage());
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
            }
        }).start();
    }
}
