/*
 * Checks the byte-level rules the monitor code depends on, without any app screens. It tests
 * Utils.encryptBufXor on arrays and single values, and TcpClient talking to a local ServerSocket
 * that plays the device. The device thread decodes what the client sends, up to the first closing
 * brace, and answers with XOR-encoded JSON objects sent back to back. The client's callback
 * collects the parsed messages for the assertions. A second test connects twice and closes, then
 * checks that no new thread is still inside TcpClient and that no error was reported.
 */
package com.synoria.smartbp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.synoria.smartbp.common.Utils;
import com.synoria.smartbp.message.BPMessage;
import com.synoria.smartbp.message.TcpClient;
import com.synoria.smartbp.threads.TasksManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;

/** The rules the monitor jobs rest on: the one-byte XOR, and TcpClient's framing and parsing by cmd. */
public class DeviceMessageTest extends AppHarness {

	@Test
	public void xorFlipsEachByteWithZBothWays() {
		byte[] buf = { 0x00, 'Z', (byte) 0xA5, (byte) 0xFF, '{' };
		Utils.encryptBufXor(buf);
		// XOR with 'Z' (0x5A): 0x00 becomes 0x5A, 'Z' becomes 0x00, 0xA5 becomes 0xFF, and '{'
		// (0x7B) becomes '!' (0x21).
		assertArrayEquals(new byte[] { 0x5A, 0x00, (byte) 0xFF, (byte) 0xA5, '!' }, buf);
		for (int b = 0; b < 256; b++) {
			byte[] one = { (byte) b };
			Utils.encryptBufXor(one);
			// The int overload returns the same byte as the array form, read as unsigned. Applying
			// it twice gives back every value from 0 to 255.
			assertEquals(one[0] & 0xFF, Utils.encryptBufXor(b));
			assertEquals(b, Utils.encryptBufXor(Utils.encryptBufXor(b)));
		}
	}

	@Test
	public void tcpClientSplitsBackToBackRepliesAndParsesEachByCmd() throws Exception {
		List<BPMessage.ToMessage> got = new ArrayList<>();
		StringBuilder sent = new StringBuilder();
		try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Thread t = new Thread(() -> {
				try (Socket s = device.accept()) {
					InputStream in = s.getInputStream();
					int c;
					// Reads one byte at a time, decodes each, and stops after the first '}'. sent
					// therefore holds exactly the client's first request, in plain text.
					while ((c = in.read()) >= 0 && sent.append((char) Utils.encryptBufXor(c)).charAt(sent.length() - 1) != '}') {
					}
					// Seven objects are sent with no separator except one space. The 32870 object
					// is not among the six messages the client delivers, as the asserted indexes
					// show.
					byte[] all = ("{\"start_flag\":187,\"cmd\":32868}{\"cmd\":103,\"device_sn\":\"SN\",\"pressure\":88}"
							+ "{\"cmd\":32870,\"pressure\":1}"
							+ "{\"cmd\":102,\"uid\":7,\"systolic\":131,\"diastolic\":84,\"pulse\":70,\"arrhythmia\":1,\"rdatetime\":\"2024-05-06 07:08:09\"}"
							+ "{\"cmd\":32872,\"device_sn\":\"SN\",\"ip\":\"127.0.0.1\",\"tcp_port\":7071,\"user_id2\":7}"
							+ "{\"cmd\":32873,\"user_id\":2} {\"cmd\":32869}").getBytes("UTF-8");
					// Encoded the way the device sends data, because the client decodes whatever
					// it reads.
					Utils.encryptBufXor(all);
					OutputStream out = s.getOutputStream();
					out.write(all, 0, all.length - 7); // the last message arrives in two pieces
					out.flush();
					Thread.sleep(100);
					out.write(all, all.length - 7, 7);
					out.flush();
					// Keeps the connection open until closeSocket is called.
					while (in.read() >= 0) { // until the client closes
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			t.start();
			TcpClient client = new TcpClient();
			client.setHost("127.0.0.1");
			client.setPort(device.getLocalPort());
			client.setTcpCallBack(new TcpClient.TcpCallBack() {
				public void messageReceived(TcpClient sender, BPMessage.ToMessage message) {
					got.add(message);
				}

				public void error(TcpClient sender, Exception e) {
				}

				public void connectedSuccessfully(TcpClient sender) {
				}

				public void connectedClosed(TcpClient sender) {
				}
			});
			BPMessage.StartMeasure start = new BPMessage.StartMeasure();
			start.setUser(2);
			client.send(start);
			// All six messages must arrive, including the one split across two writes.
			waitFor(() -> got.size() == 6);
			client.closeSocket();
			t.join();
		}
		// The client encoded its request with the same XOR. The request carries start_flag 187,
		// cmd 100 and the user set above.
		assertEquals("{\"start_flag\":187,\"cmd\":100,\"user\":2}", sent.toString());
		assertEquals(BPMessage.StartMesureResponse.class, got.get(0).getClass());
		BPMessage.RealPresureResponse live = (BPMessage.RealPresureResponse) got.get(1);
		assertEquals(88, live.getPressure());
		assertEquals("SN", live.getDevice_sn());
		BPMessage.MeasureResultResponse result = (BPMessage.MeasureResultResponse) got.get(2);
		assertEquals(102, result.getCmd());
		assertEquals(7, result.getUid());
		assertEquals(131, result.getSystolic());
		assertEquals(84, result.getDiastolic());
		assertEquals(70, result.getPulse());
		assertEquals(1, result.getArrhythmia());
		assertEquals("2024-05-06 07:08:09", result.getRdatetime());
		// Fields a reply does not carry keep their defaults: account is null here, and user_id1 is
		// 0 below.
		assertNull(result.getAccount());
		BPMessage.DiscoveryResponse found = (BPMessage.DiscoveryResponse) got.get(3);
		assertEquals("127.0.0.1", found.getIp());
		assertEquals(7071, found.getTcp_port());
		assertEquals(0, found.getUser_id1());
		assertEquals(7, found.getUser_id2());
		assertEquals(2, ((BPMessage.BindResponse) got.get(4)).getUser_id());
		assertEquals(BPMessage.StopMesureResponse.class, got.get(5).getClass());
	}

	@Test
	public void reconnectAndCloseEndTheOldThreadsWithoutAnError() throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		List<Exception> errors = new ArrayList<>();
		int[] connected = { 0 };
		ThreadPoolExecutor executor = (ThreadPoolExecutor) TasksManager.executor;
		// A backlog of 2 lets both connects queue even though nothing accepts them.
		try (ServerSocket device = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"))) {
			TcpClient client = new TcpClient();
			client.setHost("127.0.0.1");
			client.setPort(device.getLocalPort());
			client.setTcpCallBack(new TcpClient.TcpCallBack() {
				public void messageReceived(TcpClient sender, BPMessage.ToMessage message) {
				}

				public void error(TcpClient sender, Exception e) {
					errors.add(e);
				}

				public void connectedSuccessfully(TcpClient sender) {
					connected[0]++;
				}

				public void connectedClosed(TcpClient sender) {
				}
			});
			for (int i = 1; i <= 2; i++) { // the second connect replaces the first connection
				int n = i;
				client.connect();
				// Also waits for TasksManager's executor to be idle before the next round.
				waitFor(() -> connected[0] == n && executor.getActiveCount() == 0);
			}
			Thread.sleep(200);
			assertTrue(client.isConnected());
			client.closeSocket();
			// Passes once no thread created since the test began still has a TcpClient frame on
			// its stack.
			waitFor(() -> Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t))
					.noneMatch(t -> Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().startsWith(TcpClient.class.getName()))));
		}
		// Replacing the first connection and closing the second must not reach the error callback.
		assertEquals("[]", errors.toString());
	}
}
