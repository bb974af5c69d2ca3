/*
 * Runs the system ping command and extracts the average round-trip time in whole milliseconds,
 * returning -1 on any failure. ping and pingCount build the command line and pass it to
 * PingExecutor.execute. That method waits for the process to exit, joins its stdout into one
 * lowercase string, and requires a reply line. It then lets parseAvgLatency pull the avg figure
 * from the summary line.
 */
package com.baidu.tvshield.x5.device;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Ping工具类
 * 执行ping命令并解析平均延迟
 * -c count ：总共发送的回送请求数；
 * -w timeout ：超过指定秒后，ping命令直接退出；
 */
public class PingUtils {

    public static int ping(final String ipOrDomain ) {
        try {
            // Blocks until ping exits, which the -w deadline bounds to about six seconds.
            return PingExecutor.execute("ping -c 3 -w 6 " + ipOrDomain);
        } catch (final Throwable tr) {
            NetUtils.logError(tr);
        }
        return -1;
    }

    public static int pingCount(final String ipOrDomain, final int count) {
        try {
            // The count is inserted verbatim, with no range check.
            return PingExecutor.execute("ping -c " + count + " -w 6 " + ipOrDomain);
        } catch (final Throwable tr) {
            NetUtils.logError(tr);
        }
        return -1;
    }

    public static class PingExecutor {
        public static int execute(final String command) {
            InputStream in = null;
            BufferedReader reader = null;
            Process p = null;

            try {
                // Runtime.exec splits the command on whitespace, so the host text becomes separate
                // arguments.
                p = Runtime.getRuntime().exec(command.trim());

                // Stdout is read only after the process has exited.
                p.waitFor();

                in = p.getInputStream();
                reader = new BufferedReader(new InputStreamReader(in));
                final StringBuilder buffer = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without separators, so parsing relies on substring
                    // positions rather than line breaks.
                    buffer.append(line);
                }

                // Lowercasing makes the matches on "bytes from " and the summary label
                // case-insensitive.
                final String reply = buffer.toString().toLowerCase().trim();

                // Output with no reply, for example when every probe was lost, gives -1 without
                // parsing.
                if (isPingReply(reply)) {
                    return parseAvgLatency(reply);
                }

            } catch (final Throwable tr) {
                ShieldHelper.reportError(tr);
            } finally {
                // This runs on both success and failure, so the process is always destroyed and
                // the streams are closed.
                if (p != null) {
                    p.destroy();
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (final IOException e) {
                        ShieldHelper.reportError(e);
                    }
                }

                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                        ShieldHelper.reportError(e);
                    }
                }
            }
            return -1;
        }

        /**
         * 格式：min/avg/max/mdev = 11.808/15.731/19.655/3.000 ms
         */
        public static int parseAvgLatency(final String reply) {
            try {
                if (reply.contains("min/avg/max/mdev")) {
                    // The summary line comes last, so the final space is the one before "ms". For
                    // example, "... min/avg/max/mdev = 11.808/15.731/19.655/3.000 ms" is cut to
                    // "min/avg/max/mdev = 11.808/15.731/19.655/3.000".
                    final String latency = reply.substring(reply.indexOf("min/avg/max/mdev"), reply.lastIndexOf(" "));

                    if (!TextUtils.isEmpty(latency)) {
                        final String[] lats = latency.split("=");
                        // Splitting on "=" must give exactly a label part and a value part; any
                        // other shape falls through to -1.
                        if (lats != null && lats.length == 2) {
                            final String items = lats[0].trim();
                            final String latValues = lats[1].trim();

                            // Defaults to 1, the avg slot in the standard label, if "avg" is not
                            // found among the labels.
                            int location = 1;
                            if (items != null) {
                                final String[] itemArray = items.split("/");
                                if (itemArray != null) {
                                    for (int i = 0; i < itemArray.length; i++) {
                                        if (itemArray[i] != null) {
                                            // Locating avg by name keeps the value index aligned
                                            // with its label. For the example above it is index 1.
                                            if (itemArray[i].equals("avg")) {
                                                location = i;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            if (latValues != null) {
                                final String[] lArray = latValues.split("/");
                                if (lArray != null && lArray.length > location) {
                                    // "15.731" becomes 15.731f, and intValue truncates it to 15. A
                                    // non-numeric value throws NumberFormatException, which is
                                    // caught and gives -1.
                                    return Float.valueOf(lArray[location]).intValue();
                                }
                            }
                        }
                    }
                }
            } catch (final Throwable tr) {
                ShieldHelper.reportError(tr);
            }
            return -1;
        }

        private static boolean isPingReply(final String lineString) {
            // indexOf must be greater than 0, so the phrase cannot sit at the very start. Normal
            // output begins with the ping header, so this holds.
            return !TextUtils.isEmpty(lineString) && lineString.indexOf("bytes from ") > 0;
        }
    }

}
