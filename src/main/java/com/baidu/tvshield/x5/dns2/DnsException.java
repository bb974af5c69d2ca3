/*
 * Checked exception that carries only an integer error code set at construction, with no message.
 */
package com.baidu.tvshield.x5.dns2;

public class DnsException extends Exception {

    public int errorCode;

    public DnsException(int i) {
        this.errorCode = i;
    }
}
