/*
 * Holds shared constants for the package's networking, sound, frame rate, timers and message
 * buffer sizes.
 */
package com.telnelia.battleship;

public class Config 
{
	static final boolean Debug = false;
	
	/**
	 * Message copies this into sendTimes for any destination that is not one of the two TCP codes.
	 */
	static final int MaxTimeToSendUDP = 4;
	static final int MaxTimeToSendTCP = 3;
	static final int ConnectTimeout = 10000;
	
	static final int MaxMessagesToSend = 12;

	/**
	 * Message uses this as the starting timer for non-TCP destinations, and WaitTimeToSendAgainTCP
	 * for TCP destinations.
	 */
	static final int WaitTimeToSendAgainUDP = 3000;
	static final int WaitTimeToSendAgainTCP = 4000;
	static final int WaitTimeToSendAgainBT = 1500;
	
	static final int SOUND_MAXSTREAMS = 4;
	
	static final int FPS = 50;
	
	static final int RedWait = 1000;
	static final int LongPressWait = 300;
	static final int BackgroundThreadSleep = 50;
	static final int TickThreadSleep = 1000;
	
	static final int PingWaitBT = 2000;
	static final int PingWaitSVInGame = 20000;
	static final int PingWaitSV = 20000;
	static final int PingWaitEnemy = 15000;
	
	static final int MaxTimeToTurn = 30000 + 1000;
	static final int MaxTimeToArrange = 60000 + 1000;
	
	static final String ServerIP = "game-server.example";
	static final int ServerPortTCP = 6993;
	static final int ServerPortUDP = 6993;
	
	static final int BTMessageLength = 256;
	static final int SVMessageLength = 256;
}
