/*
 * Finds internet gateway devices with SSDP and passes the listener all of their replies joined
 * into one string. The M-SEARCH request is built once into discoveryPacket. It is first sent from
 * a multicast socket with TTL 4 that is closed straight away, then sent again from a plain
 * datagram socket bound to the same local port 1901, which then reads the replies. The listener
 * gets null if the first send fails, if the receiving socket cannot be created, or on cancel.
 */
package com.miretro.cambridgeconnect.diagnostics;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class RouterSearch extends AsyncTask<Void, Void, String> {
	private RouterSearchListener mCallback;
	/**
	 * Set in the first phase and resent in the second; the first phase returns null on failure, so
	 * the second never runs without it.
	 */
	DatagramPacket discoveryPacket;

	final int SSDP_PORT = 1900;
	final int SSDP_SEARCH_PORT = 1901;
	final String SSDP_IP = "239.255.255.250";
	/**
	 * Applies to each receive separately, so the loop ends only after 5 seconds with no packet;
	 * each reply restarts the wait.
	 */
	int TIMEOUT = 5000;

	public interface RouterSearchListener {
		public void RouterSearchExecuted(String routerDetails);

	}

	public RouterSearch(RouterSearchListener callback) {
		mCallback = callback;
	}

	@Override
	protected void onPostExecute(String routerDetails) {
		mCallback.RouterSearchExecuted(routerDetails);
	}

	@Override
	protected void onCancelled() {
		mCallback.RouterSearchExecuted(null);
	}

	@Override
	protected String doInBackground(Void... params) {
		MulticastSocket multicastSocket = null;
		DatagramSocket datagramSocket = null;

		try { // scope for our multicast socket, used to send out the
			// multicast.

			// the outgoing interface
			InetSocketAddress mOutgoingSocketAddress = new InetSocketAddress(
					SSDP_SEARCH_PORT);

			// the multicast destination
			InetSocketAddress multicastDest = new InetSocketAddress(
					InetAddress.getByName(SSDP_IP), SSDP_PORT);

			StringBuffer mStringBuffer = new StringBuffer();
			mStringBuffer.append("M-SEARCH * HTTP/1.1\r\n");
			mStringBuffer.append("HOST: " + SSDP_IP + ":" + SSDP_PORT + "\r\n");
			mStringBuffer
			.append("ST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n");
			mStringBuffer.append("MAN: \"ssdp:discover\"\r\n");
			// Asks devices to answer within 2 seconds, well inside the 5-second receive timeout.
			mStringBuffer.append("MX: 2\r\n");
			mStringBuffer.append("\r\n");
			byte[] message = mStringBuffer.toString().getBytes();
			discoveryPacket = new DatagramPacket(message, message.length,
					multicastDest);

			// Created unbound so that it can be bound to port 1901 explicitly, making that the
			// source port the replies are sent back to.
			multicastSocket = new MulticastSocket(null); // just make
			// an
			// unbound
			// multicast
			// socket
			multicastSocket.bind(mOutgoingSocketAddress);
			multicastSocket.setTimeToLive(4);
			System.out.println("Send multicast request.");
			multicastSocket.send(discoveryPacket);

		} catch (IOException e1) {
			e1.printStackTrace();
			return null;

		} finally {
			System.out.println("Multicast ends. Close connection.");
			if (multicastSocket != null) {
				multicastSocket.disconnect();
				multicastSocket.close();
			}
		}

		// the receiving socket is closed only at the end
		String responseData = "";
		try {
			try {
				datagramSocket = new DatagramSocket(null);
				// Must be set before bind; the multicast socket has only just released port 1901.
				datagramSocket.setReuseAddress(true);
				datagramSocket.bind(new InetSocketAddress(SSDP_SEARCH_PORT));

				datagramSocket.setSoTimeout(TIMEOUT);

				System.out.println("Send datagram packet.");
				datagramSocket.send(discoveryPacket);

				try {
					while (true) {// infinite loop to receive all incoming
						// messages
						System.out.println("Receive ssdp.");
						byte[] buf = new byte[1536];

						DatagramPacket ssdpPacket = new DatagramPacket(buf,
								buf.length);
						datagramSocket.receive(ssdpPacket);

						// convert message to string
						String message = new String(ssdpPacket.getData());
						System.out.println("Received messages:");
						// Replies are appended with no separator between them.
						responseData += message;
					}
				} catch (SocketTimeoutException e) {
					System.err.print("Time out.");
				}

				// Reached after the timeout; this is "" if no device answered.
				return responseData;
			} catch (IOException e) {
				Log.d("RouterDetails", e.getMessage());
				// once the socket exists, whatever was received so far is returned
				if (datagramSocket == null) {
					return null;
				}
				return responseData;
			}
		} finally {
			if (datagramSocket != null) {
				datagramSocket.disconnect();
				datagramSocket.close();
			}
		}
	}
}
