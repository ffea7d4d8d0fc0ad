package com.wellbia.xigncode;

/** Stand-in for the anti-cheat client's callback type. */
public class XigncodeClientSystem {
    public interface Callback {
        void OnHackDetected(int code, String message);

        void OnLog(String message);

        int SendPacket(byte[] packet);
    }
}
