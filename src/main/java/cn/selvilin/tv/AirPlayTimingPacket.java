/*
 * Answers two timing request shapes and builds outgoing queries. A 48-byte NTP client request
 * (mode 3, version 3 or 4) gets a server reply that echoes its version. A 32-byte request starting
 * 0x80 0xd2 gets a 0xd3 reply that repeats its sequence bytes. Any other input returns null.
 * Timestamps are written as big-endian 64-bit values.
 */
package cn.selvilin.tv;

import java.util.Arrays;

final class AirPlayTimingPacket {
    static byte[] reply(byte[] request, long receiveNtp, long transmitNtp) {
        if (request.length == 48) {
            int mode = request[0] & 7;
            int incomingVn = (request[0] >> 3) & 7;
            if (mode == 3 && incomingVn >= 3 && incomingVn <= 4) {
                byte[] response = new byte[48];
                // Keeps the version bits, clears the leap indicator and sets mode 4. Stratum 1,
                // poll 2, the precision byte and reference id AIRP follow.
                response[0] = (byte) ((request[0] & 0x38) | 4);
                response[1] = 1;
                response[2] = 2;
                response[3] = (byte) 0xe8;
                response[12] = 'A';
                response[13] = 'I';
                response[14] = 'R';
                response[15] = 'P';
                // The request's transmit timestamp becomes the reply's originate timestamp, which
                // lets the client pair reply with request.
                System.arraycopy(request, 40, response, 24, 8);
                put(response, 32, receiveNtp);
                put(response, 40, transmitNtp);
                return response;
            }
        }
        if (request.length == 32 && (request[0] & 0xff) == 0x80
                && (request[1] & 0xff) == 0xd2) {
            byte[] response = new byte[32];
            response[0] = (byte) 0x80;
            response[1] = (byte) 0xd3;
            response[2] = request[2];
            response[3] = request[3];
            // Request bytes 24–31 are echoed at 8–15, followed by the receive and transmit times.
            System.arraycopy(request, 24, response, 8, 8);
            put(response, 16, receiveNtp);
            put(response, 24, transmitNtp);
            return response;
        }
        return null;
    }

    static byte[] query(long identifier) {
        byte[] query = new byte[48];
        // 0x23 sets version 4 and mode 3 with no leap indicator, and the identifier fills the
        // transmit timestamp field.
        query[0] = 0x23;
        put(query, 40, identifier);
        return query;
    }

    static boolean matchesReply(byte[] query, byte[] reply) {
        return query.length == 48 && reply != null
                && (query[0] & 0x3f) == 0x24
                && Arrays.equals(Arrays.copyOfRange(query, 24, 32),
                Arrays.copyOfRange(reply, 40, 48));
    }

    private static void put(byte[] target, int offset, long value) {
        // Writes the low byte last, giving big-endian order at offset through offset+7.
        for (int i = 7; i >= 0; i--) {
            target[offset + i] = (byte) value;
            value >>>= 8;
        }
    }
}
