/*
 * Records one outgoing message with its text, sequence number and destination code. The
 * constructor fills in a resend timer and a remaining send count, both taken from Config according
 * to the destination.
 */
package com.telnelia.battleship;

public class Message {
    public String text;
    public int number;
    public int timer;
    public int sendTimes;

    /**
     * These codes are static but not final; isTCP and toServer compare ADDRESS against their
     * current values.
     */
    static int ADDRESS_TCP_SERVER = 1;
    static int ADDRESS_UDP_SERVER = 2;
    static int ADDRESS_TCP_CLIENT = 3;
    static int ADDRESS_UDP_CLIENT_EXTERNAL = 4;
    static int ADDRESS_UDP_CLIENT_INTERNAL = 5;
    static int ADDRESS_BLUETOOTH = 6;

    public int ADDRESS;

    public Message(String text, int number,int ADDRESS)
    {
        // Every other code, Bluetooth included, gets the UDP values: ADDRESS_BLUETOOTH gives timer
        // 3000 and sendTimes 4.
        if (ADDRESS == ADDRESS_TCP_SERVER || ADDRESS == ADDRESS_TCP_CLIENT)
        {
            timer = Config.WaitTimeToSendAgainTCP;
            sendTimes = Config.MaxTimeToSendTCP;
        }
        else
        {
            timer = Config.WaitTimeToSendAgainUDP;
            sendTimes = Config.MaxTimeToSendUDP;
        }

        this.text = text;
        this.number = number;
        this.ADDRESS = ADDRESS;
    }

    public boolean isTCP()
    {
        return ADDRESS == ADDRESS_TCP_SERVER || ADDRESS == ADDRESS_TCP_CLIENT;
    }

    public boolean toServer()
    {
        return ADDRESS == ADDRESS_TCP_SERVER || ADDRESS == ADDRESS_UDP_SERVER;
    }
}
