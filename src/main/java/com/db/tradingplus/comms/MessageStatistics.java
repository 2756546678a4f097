/*
 * Counts message sizes in ten-wide buckets, separately for legacy and packed messages, and reports
 * them as text. Callers feed each length to addMsgLen with a type constant, which picks one of two
 * sorted maps of StatData keyed by the rounded-up bucket and updates that bucket's count, total,
 * minimum and maximum. Every messageSizeReportInterval updates, counted over both types, both maps
 * are written to the debug log, and showSpotUpdateStatistics renders the same summaries as an HTML
 * fragment. Updates and reports run under the instance lock; resetSpotUpdateStatistics swaps in
 * empty maps but leaves the update counter running.
 */
package com.db.tradingplus.comms;

import com.db.tradingplus.common.logging.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class MessageStatistics {
    public static final int LEGACY_MESSAGE = 0;
    public static final int PACKED_MESSAGE = 1;

    /**
     * Per-bucket aggregate, created by the first length that lands in a bucket, so min and max
     * start from a real value and totalPackets starts at 1.
     */
    private static class StatData {
        long totalPackets;
        long totalSize;
        long min;
        long max;

        public StatData(int msgLen) {
            totalPackets = 1;
            totalSize = msgLen;
            min = max = msgLen;
        }

        public void addData(int msgLen) {
            totalPackets++;
            totalSize += msgLen;
            if (msgLen < min) {
                min = msgLen;
            }
            if (msgLen > max) {
                max = msgLen;
            }
        }

        public long getTotalPackets() {
            return totalPackets;
        }

        public long getTotalSize() {
            return totalSize;
        }

        /**
         * Renders the range actually seen plus the count: min 21, max 29 and five packets give
         * "[21-29]:5", while a single length of 30 gives "[30]:1".
         */
        public String getIntervalDesc() {
            StringBuffer buf = new StringBuffer("[");
            buf.append(String.valueOf(min));
            if (min < max) {
                buf.append("-").append(max);
            }
            buf.append("]:").append(totalPackets);
            return buf.toString();
        }
    }

    private Log log;
    private long messageSizeReportInterval = 0;
    private long totalRateUpdates = 0;

    private Map legacyMessageLen = new TreeMap();
    private Map packedMessageLen = new TreeMap();

    public MessageStatistics(Log log) {
        this.log = log;
    }

    /**
     * Negative intervals are ignored and the previous value is kept; zero turns periodic logging
     * off.
     */
    public void setMessageSizeReportInterval(long messageSizeReportInterval) {
        if (messageSizeReportInterval >= 0) {
            this.messageSizeReportInterval = messageSizeReportInterval;
        }
    }

    public long getMessageSizeReportInterval() {
        return messageSizeReportInterval;
    }

    public synchronized void resetSpotUpdateStatistics() {
        legacyMessageLen = new TreeMap();
        packedMessageLen = new TreeMap();
    }

    public void addMsgLen(int type, int msgLen) {
        switch (type) {
            case LEGACY_MESSAGE:
                addMsgLen(legacyMessageLen, msgLen);
                break;
            case PACKED_MESSAGE:
                addMsgLen(packedMessageLen, msgLen);
                break;
            default:
                throw new IllegalArgumentException("Unknown message type:" + type);
        }
    }

    private synchronized void addMsgLen(Map map, int msgLen) {
        totalRateUpdates++;
        // Rounds up to the next multiple of ten, so lengths 21 to 30 share key 30: 23 gives
        // (32/10)*10 = 30, 30 gives (39/10)*10 = 30, and 31 gives 40. Integer keys keep the
        // TreeMap in ascending size order.
        Integer index = new Integer(((msgLen + 9) / 10) * 10);
        StatData data = (StatData) map.get(index);
        if (data == null) {
            data = new StatData(msgLen);
            map.put(index, data);
        } else {
            data.addData(msgLen);
        }
        // With an interval of 1000 the report fires on the 1000th, 2000th and later updates,
        // whichever map that update went to.
        if (messageSizeReportInterval > 0 &&
            totalRateUpdates % messageSizeReportInterval == 0 &&
            log.isDebugEnabled()) {
            log.debug(mapToString(legacyMessageLen, "----> std spot updates"));
            log.debug(mapToString(packedMessageLen, "----> pck spot updates"));
        }
    }

    private String mapToString(Map map, String id) {
        StringBuffer buf = new StringBuffer();
        long totNo = 0,
                totLen = 0;
        synchronized (map) {
            for (Iterator itr = map.keySet().iterator(); itr.hasNext(); ) {
                StatData data = (StatData) map.get(itr.next());
                buf.append(data.getIntervalDesc()).append("; ");
                totNo += data.getTotalPackets();
                totLen += data.getTotalSize();
            }
        }
        StringBuffer buf2 = new StringBuffer(id);
        buf2.append(": ").append(totNo).append(" (").append(totLen);
        // Adding one to the divisor keeps an empty map from dividing by zero and lowers the
        // average slightly: 100 bytes over 4 packets prints 100/5 = 20.
        buf2.append('/').append(totLen / (totNo + 1));
        buf2.append(") - ").append(buf);
        return buf2.toString();
    }

    public synchronized String showSpotUpdateStatistics() {
        StringBuffer buf = new StringBuffer("<body>");
        buf.append(mapToString(legacyMessageLen, "<b>standard spot updates</b>"));
        buf.append("<p>");
        buf.append(mapToString(packedMessageLen, "<b>packed spot updates</b>"));
        buf.append("</body>");
        return buf.toString();
    }
}
