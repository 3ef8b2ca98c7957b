/*
 * Runs a TCP server on the loopback address that serves one client connection at a time and
 * exchanges framed command packets with it. start() binds the socket and runs an accept task on a
 * shared five-thread pool. Each accepted client is handed to the UI thread, which cancels any
 * earlier connection task and starts a new one. The connection task answers a handshake, then
 * loops: it sends queued commands, reads bytes into a buffer, and broadcasts each complete packet
 * it can parse. Callers queue outgoing commands through sendCommandAsync and read progress through
 * the two status getters.
 */
package com.mivarex.smartcharger.SocketServer;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.mivarex.smartcharger.SmartChargerApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SmartChargerSocketServer {

	/**
	 * Both tasks report these values from getTaskStatus; the getters also report STATUS_INITIAL
	 * when no task object exists.
	 */
	public final static int STATUS_INITIAL = 0;
	public final static int STATUS_RUNNING = 1;
	public final static int STATUS_STOPPED = 2;

	public final static String TAG = "SC_SocketServer";
	
	private int m_server_port = 0;
	private ExecutorService m_executor_pool = null;
	private SocketServerAcceptTask m_accept_task = null;
	/**
	 * Holds only the newest connection task; onProgressUpdate replaces it on the UI thread
	 * whenever another client is accepted.
	 */
	private SocketServerConnectionTask m_connect_task = null;
	private ServerSocket m_serverSocket = null;
	
	/**
	 * SmartCharger Socket Server Constructor
	 * @param port
	 */
	public SmartChargerSocketServer(int port) {
		m_server_port = port;
		// The accept task and every connection task share these five threads. The threads that
		// write outgoing commands are created separately and do not use this pool.
		m_executor_pool = Executors.newFixedThreadPool(5);
	}
	
	public void start() throws Exception {
		// Only stop() clears m_accept_task, so start() can be called again only after stop().
		if (m_accept_task != null) {
			throw new Exception("Server was running!");
		}

		// adb forwards the charger's connection to this device's loopback address
        m_serverSocket = new ServerSocket(m_server_port, 50, InetAddress.getByName("127.0.0.1"));
		m_accept_task = new SocketServerAcceptTask();
    	// The ten-second timeout makes accept() throw at intervals. The accept loop catches that
    	// and continues, so it rechecks isCancelled() even when no client connects.
    	m_serverSocket.setSoTimeout(10000);
		// executeOnExecutor is used so this task and the connection task run on separate pool
		// threads at the same time.
		m_accept_task.executeOnExecutor(m_executor_pool, m_serverSocket);
		
		Log.v(TAG, "SocketServer Start.");
	}

	public void stop() {

		// The connection is cancelled first, then the accept task. Closing the server socket last
		// makes a blocked accept() throw, so the cancelled loop can exit.
		if (m_connect_task != null) {
			m_connect_task.cancel(true);
			m_connect_task = null;
		}
		if (m_accept_task != null) {
			m_accept_task.cancel(true);
			m_accept_task = null;
		}
		if (m_serverSocket != null) {
			try {
				m_serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Log.v(TAG, "SocketServer Stop.");
	}
	
	public int getServerStatus() {
		int ret = STATUS_INITIAL;
		if (m_accept_task != null) {
			ret = m_accept_task.getTaskStatus();
		}
		return ret;
	}
	
	public int getConnectionStatus() {
		int ret = STATUS_INITIAL;
		if (m_connect_task != null) {
			ret = m_connect_task.getTaskStatus();
		}
		return ret;
	}
	
	/**
	 * Returns false unless a connection has completed its handshake. True means the command was
	 * queued and a send thread was started, not that the bytes have been written.
	 */
	public boolean sendCommandAsync(SCSCommand cmd) {
		boolean ret = false;
		if (m_connect_task == null || m_connect_task.getTaskStatus() != STATUS_RUNNING) {
			return ret;
		}
		
		ret = m_connect_task.add_output_command(cmd);
		
		return ret;
	}
	
	/**
	 * The type parameters are the listening socket as input, accepted client sockets as progress,
	 * and the same listening socket as the result.
	 */
	private class SocketServerAcceptTask extends AsyncTask<ServerSocket, Socket, ServerSocket> {

		private static final String TAG = "SC_SSAcceptTask";
		private int m_task_status = STATUS_INITIAL;
		
		public SocketServerAcceptTask() {
		}
		
		public int getTaskStatus() {
			return m_task_status;
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected ServerSocket doInBackground(ServerSocket... server) {
			if (server[0] == null) {
				Log.d(TAG, "SocketServerAcceptTask Start Task failed, no server socket data.");
				return null;
			}
			Log.d(TAG, "SocketServerAcceptTask Start Task");
			
			while (!isCancelled()) {
				Socket client = null;

				Log.d(TAG, "SocketServerAcceptTask Waiting accept");
				m_task_status = STATUS_RUNNING;
				
				try {
					client = server[0].accept();
				} catch (Exception e) {
					Log.d(TAG, "SocketServerAcceptTask Accept client failed! Reason = " + e.toString());
					e.printStackTrace();
					// Any accept failure, including the periodic timeout, is retried until the
					// task is cancelled.
					continue;
				}
				
				// This check stops a client that was accepted while stop() was running from being
				// handed to a new connection task.
				if (isCancelled()) {
					break;
				}
				
				Log.d(TAG, "SocketServerAcceptTask New Client Accept");
				
				if (client == null) {
					continue;
				}

				// Delivers the client to onProgressUpdate on the UI thread, which is where
				// m_connect_task is swapped.
				publishProgress(client);
			}
			
			return server[0];
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
		 */
		@Override
		protected void onProgressUpdate(Socket... client) {
			// Only one client is served at a time: a new connection always cancels and replaces
			// the previous one.
			if (m_connect_task != null) {
				m_connect_task.cancel(true);
				m_connect_task = null;
			}
			
			Log.d(TAG, "Get a connection from " + client[0].getRemoteSocketAddress().toString());
			
			m_connect_task = new SocketServerConnectionTask();
			m_connect_task.executeOnExecutor(m_executor_pool, client[0]);
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(ServerSocket server) {
			if (m_connect_task != null) {
				m_connect_task.cancel(true);
				m_connect_task = null;
			}
			
			if (server != null && !server.isClosed()) {
				try {
					server.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			m_task_status = STATUS_STOPPED;
			Log.d(TAG, "SocketServerAcceptTask Task Stop.");
		}
	}
	
	/**
	 * Takes the accepted client socket and returns it, so the cleanup in onPostExecute or
	 * onCancelled can close it.
	 */
	private class SocketServerConnectionTask extends AsyncTask<Socket, Integer, Socket> {

		private static final String TAG = "SC_SSConnectTask";
		/**
		 * Sleep time for a loop pass that sent, read and parsed nothing.
		 */
		private static final int PACKET_WAIT_DELAY_MS = 250;
		private static final String HANDSHAKE_STRING = "Hello Welcome";
		
		private int m_task_status = STATUS_INITIAL;
		private Socket m_client = null;
		private OutputStream m_client_out = null;
		private InputStream m_client_in = null;
		/**
		 * Collects received bytes. Unparsed data always starts at index 0, and position() marks
		 * where it ends.
		 */
		private ByteBuffer m_input_buf = null;
		
		/**
		 * Outgoing command queue. add_output_command and the send threads modify it only while
		 * holding its monitor.
		 */
		List<SCSCommand> m_output_commands = new ArrayList<SCSCommand>();

		public SocketServerConnectionTask() {
		}
		
		public int getTaskStatus() {
			return m_task_status;
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Socket doInBackground(Socket... client) {
			if (client[0] == null) {
				Log.d(TAG, "SocketServerConnectionTask Start Task failed, no client data.");
				return null;
			}
			Log.d(TAG, "SocketServerConnectionTask Start Task");
			
			// The streams must exist before the handshake reads from them. On either failure the
			// socket is still returned for cleanup, and the status never becomes RUNNING.
			if (!do_initial(client[0])) {
				Log.d(TAG, "SocketServerConnectionTask Start Task failed, can't initial stream data.");
				return client[0];
			}

			//Wait for the peer's handshake message and answer it
			if (!do_handshake_process()) {
				Log.d(TAG, "SocketServerConnectionTask Start Task failed, handshake process failed!");
				return client[0];
			}

			// Setting RUNNING enables sendCommandAsync. The app-level status and the broadcast
			// tell the rest of the app that a client is connected.
			m_task_status = STATUS_RUNNING;
			SmartChargerApp.getApp().setSocketConnectStatus(m_task_status);
			SmartChargerApp.getApp().getMyLog().writeLog("USB state: Connected");
			Intent intent = new Intent("com.mivarex.smartcharger.action.GLOBAL_CHANGED");
			SmartChargerApp.getApp().sendBroadcast(intent);
			
			// Blocks until the task is cancelled, the peer is gone, or an I/O error occurs.
			loop_stream_process();
			
			return client[0];
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
		 */
		@Override
		protected void onProgressUpdate(Integer... status) {
			
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Socket client) {
			// The same cleanup runs after a normal finish and after cancellation, so the app
			// status always ends as STOPPED.
			try {
				if (m_client_out != null) {
					m_client_out.close();
				}
				if (m_client_in != null) {
					m_client_in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (client != null) {
				if (!client.isClosed()) {
					try {
						client.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			m_client = null;

			m_task_status = STATUS_STOPPED;
			// If a firmware file was flagged ready, the upgrade dialog's type is changed and the
			// flag is cleared when the connection ends.
			if (SmartChargerApp.getApp().getFwFileReady()) {
				SmartChargerApp.getApp().getUpgradeDialog().setType(21);
				SmartChargerApp.getApp().setFwFileReady(false);
			}
			SmartChargerApp.getApp().setSocketConnectStatus(m_task_status);
			SmartChargerApp.getApp().getMyLog().writeLog("USB state: Disconnected");
			Log.d(TAG, "SocketServerConnectionTask Task Stop.");
		}

		@Override
		protected void onCancelled(Socket client) {
			// cancel(true) makes AsyncTask call this method instead of onPostExecute, so it
			// forwards to the shared cleanup.
			onPostExecute(client);
		}

		private boolean do_initial(Socket client) {
			boolean ret = true;
			try {
				m_client = client;
				m_client_in = client.getInputStream();
				m_client_out = client.getOutputStream();
				// The buffer holds 300000 bytes and starts at position 0. On failure every field
				// is reset to null, and the caller stops before using them.
				m_input_buf = ByteBuffer.allocate(300000);
			} catch (IOException e) {
				Log.d(TAG, "Get IO stream failed! Reason = " + e.toString());
				e.printStackTrace();
				m_client = null;
				m_client_in = null;
				m_client_out = null;
				m_input_buf = null;
				ret = false;
			}
			return ret;
		}

		/*
		 * Wait a handshake packet from peer, send handshake string if receive
		 * @ret true: handshake success
		 */
		private boolean do_handshake_process() {
			// consume is a time budget in milliseconds. Each empty poll sleeps 500 and subtracts
			// 500 (3000, 2500, … 0), so the wait gives up after six polls, about three seconds.
			// Any first read of 1 to 256 bytes counts as a handshake; its content is not checked.
			boolean ret = false;
			byte[] buffer = new byte[256];
			int count = 0;
			int consume = 3000;
			
			try {
				while (true) {
					// Polling available() instead of calling a blocking read lets the time budget
					// apply.
					if (m_client_in.available() > 0) {
						count = m_client_in.read(buffer);
						if (count <= 0) {
							Log.d(TAG, "Read Handshake message failed!");
							break;
						}
						
						//Send handshake message
						m_client_out.write(HANDSHAKE_STRING.getBytes());
						
						ret = true;
						break;
					} else {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						consume -= 500;
						if (consume <= 0) {
							Log.d(TAG, "Wait Handshake message failed(timeout)!");
							break;
						}
					}
				}
			} catch (IOException e) {
				Log.d(TAG, "Handshake message process failed!");
				e.printStackTrace();
			}
			
			return ret;
		}
		
		/*
		 * Keep sending, reading and dispatching commands until cancelled or the peer is gone
		 */
		private void loop_stream_process() {
			// Each pass probes the connection, sends at most one queued command, reads at most one
			// chunk, and parses at most one packet.
			while (!isCancelled()) {
				
				//Probe the connection; fails once the peer has disconnected
				try {
					// sendUrgentData throws once the connection is broken, which ends the loop.
					m_client.sendUrgentData(0xFF);
				} catch (IOException e1) {
					e1.printStackTrace();
					break;
				}
				
				boolean has_send = false;
				boolean has_read = false;
				boolean has_cmd = false;
				
				try {
					has_send = do_output_send();
					has_read = do_input_read();
					has_cmd = do_command_handle();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				
				if (isCancelled()) {
					break;
				}
				
				// The loop sleeps only when the pass did no work, so a backlog of input or output
				// is processed without delay.
				if (!has_send && !has_read && !has_cmd) {
					try {
						Thread.sleep(PACKET_WAIT_DELAY_MS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				if (m_client.isClosed()) {
					break;
				}
			}
			
		}
		
		/*
		 * Send the first command in command list to peer on a new thread
		 */
		private boolean do_output_send() {
			// Returns true whenever the queue was non-empty at the check. The write happens later
			// on a new thread, which removes the first command while holding the lock. A command
			// whose write throws has already been removed, and the exception is only printed.
			boolean ret = false;
			
			if (m_output_commands.isEmpty()) {
				return ret;
			}

			new Thread(new Runnable() {
				
				@Override
				public void run() {
					synchronized (m_output_commands) {
						try {
							if (m_output_commands.isEmpty()) {
								return;
							}
							SCSCommand cmd = m_output_commands.remove(0);
							byte[] bytes = cmd.toRowBytes();
							m_client_out.write(bytes);
							m_client_out.flush();
							Log.d(TAG, "=== DUMP do_output_send(" + bytes.length + ") \n");
							// The log line looks up the command type by using adb_skt_cmd as an
							// index into SCSCommandType.values(). An index out of range throws,
							// and the catch below handles it.
							Log.d(TAG, "=== Type:" + SCSCommandType.values()[cmd.adb_skt_cmd]);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
			
			ret = true;
			return ret;
		}

		/*
		 * Read from peer, and fill data in buffer
		 */
		private boolean do_input_read() throws IOException {
			boolean ret = false;

			// Reads only when there is room for a full PACKET_MAX_LEN chunk, so put() cannot
			// overflow the buffer. Otherwise it returns false until parsing frees space.
			if (m_client_in.available() <= 0 || m_input_buf.remaining() < SCSCommand.PACKET_MAX_LEN) {
				return ret;
			}
			
			byte[] buffer = new byte[SCSCommand.PACKET_MAX_LEN];

			int count = m_client_in.read(buffer);
			// A read result of zero or less clears every buffered byte.
			if (count <= 0) {
				m_input_buf.clear();
				m_input_buf.position(0);
				return ret;
			}
			
			m_input_buf.put(buffer, 0, count);
			ret = true;
			Log.v(TAG, "do_input_read, put new bytes into buffer, new m_input_buf.position() = " + m_input_buf.position());

			return ret;
		}
		
		/*
		 * Parse a command from buffer and broadcast it to the handler
		 * @ret false: no command parsed
		 */
		private boolean do_command_handle() {
			boolean ret = false;
			
			// Parses at most one packet per call. Any remaining packets wait for later loop
			// passes.
			SCSCommand cmd = read_command_from_buffer();
			
			if (cmd == null) {
				return ret;
			}
			
			Log.v(TAG, "do_command_handle, Got a command from buffer, send broadcast to handler.");

			Intent intent_action = new Intent();
			intent_action.setAction("com.mivarex.smartcharger.action.SOCKET_SERVER_HANDLE_COMMAND");
			intent_action.putExtra("SCSCommand", cmd);
			SmartChargerApp.getAppContext().sendBroadcast(intent_action);
			ret = true;

			return ret;
		}
		
		/**
		 * Extract one complete command from the input buffer.
		 * @return the parsed command, or null if none is available
		 */
		private SCSCommand read_command_from_buffer() {
			// Finds the magic code, moves it to index 0, checks the declared length, and cuts one
			// packet off the front of the buffer. Any bytes after the packet are kept for the next
			// call.
			boolean is_success = true;
			SCSCommand cmd = null;
			int magic_position = -1;
			int buffer_max_ready_position = -1;
			int command_size = 0;
			
			buffer_max_ready_position = m_input_buf.position();
			if (buffer_max_ready_position < SCSCommand.PACKET_MIN_LEN) {
				return null;
			}
			
			Log.v(TAG, "read_command_from_buffer, current buffer size = " + buffer_max_ready_position);
			// Each check reads a four-byte int starting at k, so k stops four bytes before the
			// end. For example, with position 10, k runs from 0 to 6 and the last int read covers
			// bytes 6 to 9.
			for (int k = 0; k < buffer_max_ready_position - 3; k++) {
				int check_int = SCSCommand.row_bytes_to_signed_int(m_input_buf.array(), k);
				if (check_int == SCSCommand.PACKET_MAGIC_CODE) {
					magic_position = k;
					break;
				}
			}
			
			if (magic_position < 0) {
				Log.v(TAG, "read_command_from_buffer, no magic code in buffer");
				Log.v(TAG, "=== DUMP input_buffer ===\n" + SCSCommand.bytes_to_hex(m_input_buf.array()));
				//No magic code in buffer, just drop it
				m_input_buf.clear();
				m_input_buf.position(0);
				return null;
			}
			
			//try to remove part of bytes before magic code
			if (magic_position > 0) {
				// This removes the bytes before the magic code. For example, with position 20 and
				// the magic code at 5, the 15 bytes from index 5 move to the front and position
				// becomes 15.
				byte[] tmp_buffer = new byte[buffer_max_ready_position - magic_position];
				System.arraycopy(m_input_buf.array(), magic_position, tmp_buffer, 0, tmp_buffer.length);
				m_input_buf.clear();
				m_input_buf.position(0);
				m_input_buf.put(tmp_buffer);
				if (m_input_buf.position() < SCSCommand.PACKET_MIN_LEN) {
					Log.v(TAG, "read_command_from_buffer, no enough size in buffer");
					return null;
				}
			}
			
			//Check input data size not over max packet size, and wait until it is fully buffered
			command_size = SCSCommand.PACKET_MIN_LEN
					+ SCSCommand.row_bytes_to_signed_int(m_input_buf.array(), SCSCommand.FIELD_DATA_LENGTH_POSITION);
			Log.v(TAG, "read_command_from_buffer, need to read packet size = " + command_size);
			// A declared length that is negative or too large clears the whole buffer instead of
			// waiting for more data.
			if (command_size < SCSCommand.PACKET_MIN_LEN || command_size > SCSCommand.PACKET_MAX_LEN) {
				Log.v(TAG, "read_command_from_buffer, packet size error = " + command_size);
				m_input_buf.clear();
				m_input_buf.position(0);
				return null;
			}
			// The packet is not complete yet; the bytes stay in place until more arrive.
			if (m_input_buf.position() < command_size) {
				return null;
			}
			
			byte[] command_bytes = new byte[command_size];
			System.arraycopy(m_input_buf.array(), 0, command_bytes, 0, command_bytes.length);
			
			Log.v(TAG, "=== DUMP command_bytes ===\n" + SCSCommand.bytes_to_hex(command_bytes));

			//split buffer
			if (m_input_buf.position() - command_bytes.length > 0) {
				// Moves the bytes after the packet to the front. For example, with position 40 and
				// a 30-byte packet, 10 bytes move to index 0 and position becomes 10.
				byte[] tmp_buffer = new byte[m_input_buf.position() - command_bytes.length];
				System.arraycopy(m_input_buf.array(), command_bytes.length, tmp_buffer, 0, tmp_buffer.length);
				m_input_buf.clear();
				m_input_buf.position(0);
				m_input_buf.put(tmp_buffer);
			} else {
				m_input_buf.clear();
				m_input_buf.position(0);
			}
			
			//Got a command
			cmd = new SCSCommand();
			is_success = cmd.fromRowBytes(command_bytes);
			
			// A packet that fails to parse is dropped. Its bytes were already removed above, so
			// the next call moves on to the next packet.
			if (!is_success) {
				Log.d(TAG, "Parsing command fromRowBytes failed!");
				cmd = null;
			}
			
			return cmd;
		}
		
		protected boolean add_output_command(SCSCommand cmd) {
			boolean ret = false;
			// Returns false until do_initial has set the output stream. After that, the command is
			// queued and a send thread is started right away; the stream loop also starts one on
			// each pass.
			if (m_output_commands == null || m_client_out == null) {
				return ret;
			}
			
			synchronized (m_output_commands) {
				m_output_commands.add(cmd);
			}
			ret = do_output_send();
			
			return ret;
		}

	}

}
