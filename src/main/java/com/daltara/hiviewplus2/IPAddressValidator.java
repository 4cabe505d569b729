package com.daltara.hiviewplus2;

import java.util.regex.Pattern;

/**
 * Checks the addresses typed into the connection dialogs: a dotted IPv4 address, the same with a
 * port ("a.b.c.d:port"), and a P2P device id (prefix letters, serial digits, check letters, the
 * dashes between them optional).
 */
public class IPAddressValidator {
    private static final String OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
    private static final String IPV4 = OCTET + "(\\." + OCTET + "){3}";
    private static final Pattern IPV4_PATTERN = Pattern.compile("^" + IPV4 + "$");
    private static final Pattern IP_PORT_PATTERN = Pattern.compile("^" + IPV4 + ":(\\d{1,5})$");
    private static final Pattern DID_PATTERN = Pattern.compile("^[A-Za-z]{1,8}-?\\d{6,9}-?[A-Za-z]{4,6}$");

    public static boolean validateIPv4Address(String ip) {
        return ip != null && IPV4_PATTERN.matcher(ip).matches();
    }

    public static boolean validateIPAndPort(String ipAndPort) {
        if (ipAndPort == null || !IP_PORT_PATTERN.matcher(ipAndPort).matches()) {
            return false;
        }
        int port = Integer.parseInt(ipAndPort.substring(ipAndPort.lastIndexOf(':') + 1));
        return port > 0 && port <= 65535;
    }

    public static boolean validateDID(String did) {
        return did != null && DID_PATTERN.matcher(did).matches();
    }
}
