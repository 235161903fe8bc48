/*
 * Listens once on the SSDP multicast group, port 1900, and delivers the first datagram from any
 * sender, whatever its type (NOTIFY, M-SEARCH or reply), to the listener. The nested SSDP class
 * supplies the group address and port. SSDPSearchMsg builds M-SEARCH request text, but
 * doInBackground sends nothing.
 */
package com.miretro.cambridgeconnect.diagnostics;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;

/**
 * Waits up to 5 seconds for one packet on the SSDP multicast group and passes it to the listener,
 * or null on error, timeout or cancellation.
 */
public class SSDPSocket extends AsyncTask<Void, Void, DatagramPacket> {

	public interface SSDPSocketListener {
		public void SSDPSocketExecuted(DatagramPacket packet);
	}

	private SSDPSocketListener mCallback;
	/**
	 * Kept in a field and closed on both the success path and the IOException path.
	 */
	MulticastSocket mSSDPSocket;
	SocketAddress mSSDPMulticastGroup;

	public SSDPSocket(SSDPSocketListener callback) {
		mCallback = callback;
	}

	/**
	 * SSDP start lines, header values and the group address and port as constants; only PORT and
	 * ADDRESS are used here.
	 */
	public class SSDP {
		public static final String SL_NOTIFY = "NOTIFY * HTTP/1.1";
		public static final String SL_MSEARCH = "M-SEARCH * HTTP/1.1";
		public static final String SL_OK = "HTTP/1.1 200 OK";
		public static final String ADDRESS = "239.255.255.250";
		public static final int PORT = 1900;
		public static final String ST_RootDevice = "ST:rootdevice";
		public static final String ST_ContentDirectory = "ST:urn:schemas-upnp- org:service:ContentDirectory:1";
		public static final String NTS_ALIVE = "NTS:ssdp:alive";
		public static final String NTS_BYE = "NTS:ssdp:byebye";
		public static final String NTS_UPDATE = "NTS:ssdp:update";
		public static final String NEWLINE = "\r\n";
	}

	@Override
	protected DatagramPacket doInBackground(Void... params) {

		// Java truncates a datagram longer than 1024 bytes to fit this buffer.
		byte[] buf = new byte[1024];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		try {
			mSSDPSocket = new MulticastSocket(SSDP.PORT); // Port: 1900
			mSSDPSocket.joinGroup(InetAddress.getByName(SSDP.ADDRESS)); // IP:
																		// 239.255.255.250
			// A receive that hears nothing within 5 seconds, the longest MX a device may wait
			// before it answers, fails with a timeout, so the task always ends.
			mSSDPSocket.setSoTimeout(5000);
			mSSDPSocket.receive(packet);
			if (mSSDPSocket != null) {
				mSSDPSocket.close();
				return packet;
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (mSSDPSocket != null)
				mSSDPSocket.close();
		}
		return null;
	}

	@Override
	protected void onPostExecute(DatagramPacket packet) {
		mCallback.SSDPSocketExecuted(packet);
	}

	@Override
	protected void onCancelled() {
		mCallback.SSDPSocketExecuted(null);
	}

	/**
	 * An inner, non-static class, so an instance can be made only through an SSDPSocket.
	 */
	public class SSDPSearchMsg {
		static final String HOST = "Host:239.255.255.250:1900";
		static final String MAN = "Man:ssdp:discover";
		/**
		 * The default MX of 3 is written into the request unless setmMX changes it.
		 */
		int mMX = 3;
		String mST;

		public SSDPSearchMsg(String st) {
			mST = st;
		}

		public int getmMX() {
			return mMX;
		}

		public void setmMX(int mx) {
			mMX = mx;
		}

		public String getmST() {
			return mST;
		}

		public void setmST(String st) {
			mST = st;
		}

		@Override
		public String toString() {
			return "M-SEARCH * HTTP/1.1" + SSDP.NEWLINE + HOST + SSDP.NEWLINE
					+ MAN + SSDP.NEWLINE + mST + SSDP.NEWLINE + "MX:" + mMX
					+ SSDP.NEWLINE + SSDP.NEWLINE;
		}
	}
}
