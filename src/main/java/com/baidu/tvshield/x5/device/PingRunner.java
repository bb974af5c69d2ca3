package com.baidu.tvshield.x5.device;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/**
 * Asks one given DNS server for the IPv4 addresses of a name.
 */
public class PingRunner {
    private List<String> results = new ArrayList<String>();

    /**
     * Queries server for name, over TCP when tcp is true. The addresses are read with getResults;
     * a failed query leaves them empty.
     */
    public void lookup(String server, String name, boolean tcp) {
        List<String> found = new ArrayList<String>();
        try {
            SimpleResolver resolver = new SimpleResolver(server);
            resolver.setTCP(tcp);
            resolver.setTimeout(Duration.ofSeconds(5));
            Record question = Record.newRecord(Name.fromString(name, Name.root), Type.A, DClass.IN);
            Message response = resolver.send(Message.newQuery(question));
            for (Record record : response.getSection(Section.ANSWER)) {
                if (record instanceof ARecord) {
                    found.add(((ARecord) record).getAddress().getHostAddress());
                }
            }
        } catch (Throwable t) {
            NetUtils.logError(t);
        }
        results = found;
    }

    public List<String> getResults() {
        return results;
    }
}
