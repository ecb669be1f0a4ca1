/*
 * Stand-in for the Fire TV's own adb daemon, which a device runs and this machine can't: it serves
 * adb's wire protocol on 127.0.0.1:5555, one connection after another, with a shell that runs pm
 * on a set of package states. Its arguments are the packages that start disabled; each line the
 * shell runs is printed on standard output.
 *
 * Run: java stubs/FireTvAdbd.java [package ...]
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.TreeSet;

public class FireTvAdbd
{
	static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257;
	static final int SHELL_ID = 1;

	static TreeSet<String> disabled = new TreeSet<String>();

	public static void main(String[] args) throws IOException
	{
		disabled.addAll(Arrays.asList(args));
		ServerSocket server = new ServerSocket(5555, 1, InetAddress.getByName("127.0.0.1"));
		System.out.println("listening on 127.0.0.1:5555");

		while (true)
		{
			try (Socket socket = server.accept())
			{
				new FireTvAdbd(socket).serve();
			}
			catch (Exception e)
			{
				// The client went away; wait for the next one.
			}
		}
	}

	final DataInputStream in;
	final OutputStream out;
	int clientId;
	StringBuilder line = new StringBuilder();

	FireTvAdbd(Socket socket) throws IOException
	{
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
	}

	/** Writes one message: a 24-byte little-endian header, then the payload. */
	void send(int command, int arg0, int arg1, byte[] payload) throws IOException
	{
		int checksum = 0;
		for (byte b : payload)
			checksum += b & 0xff;

		ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
		header.putInt(command).putInt(arg0).putInt(arg1).putInt(payload.length).putInt(checksum).putInt(~command);
		out.write(header.array());
		out.write(payload);
		out.flush();
	}

	void serve() throws Exception
	{
		byte[] token = new byte[20];
		new SecureRandom().nextBytes(token);

		while (true)
		{
			ByteBuffer header = ByteBuffer.wrap(in.readNBytes(24)).order(ByteOrder.LITTLE_ENDIAN);
			if (header.remaining() < 24)
				return;

			int command = header.getInt(), arg0 = header.getInt(), arg1 = header.getInt(), length = header.getInt();
			byte[] payload = in.readNBytes(length);

			if (command == CNXN)
			{
				send(AUTH, 1, 0, token);
			}
			else if (command == AUTH)
			{
				// A signed token or a public key: the device trusts this computer.
				send(CNXN, 0x01000000, 4096, "device::\0".getBytes(StandardCharsets.UTF_8));
			}
			else if (command == OPEN && new String(payload, StandardCharsets.UTF_8).startsWith("shell:"))
			{
				// adbd starts the shell's process before it answers; adblib's open() would miss an
				// OKAY that came back at once.
				Thread.sleep(20);
				clientId = arg0;
				send(OKAY, SHELL_ID, clientId, new byte[0]);
				write("$ ");
			}
			else if (command == OPEN)
			{
				// Only shell: opens here; a device's adbd also serves other services, such as
				// sync:.
				send(CLSE, 0, arg0, new byte[0]);
			}
			else if (command == WRTE)
			{
				send(OKAY, SHELL_ID, clientId, new byte[0]);
				if (!type(new String(payload, StandardCharsets.UTF_8)))
				{
					send(CLSE, SHELL_ID, clientId, new byte[0]);
				}
			}
		}
	}

	void write(String text) throws IOException
	{
		send(WRTE, SHELL_ID, clientId, text.getBytes(StandardCharsets.UTF_8));
	}

	/** Echoes what was typed as a terminal does and runs each whole line; false once the shell exits. */
	boolean type(String text) throws IOException
	{
		StringBuilder output = new StringBuilder();
		boolean running = true;

		for (char c : text.toCharArray())
		{
			if (c != '\n')
			{
				output.append(c);
				line.append(c);
				continue;
			}

			String command = line.toString().trim();
			line.setLength(0);
			output.append("\r\n");
			System.out.println(command);

			if (command.equals("exit"))
			{
				running = false;
				break;
			}
			output.append(run(command)).append("$ ");
		}

		write(output.toString());
		return (running);
	}

	/** The output of one command line, its lines ended with "\r\n" as a pty ends them. */
	static String run(String command)
	{
		String[] words = command.split("\\s+");
		StringBuilder output = new StringBuilder();

		if (command.isEmpty())
			return ("");

		if (command.equals("pm list packages -d"))
		{
			for (String name : disabled)
				output.append("package:").append(name).append("\r\n");
		}
		else if (words.length == 3 && words[0].equals("pm") && (words[1].equals("disable-user") || words[1].equals("enable")))
		{
			if (words[1].equals("enable"))
				disabled.remove(words[2]);
			else
				disabled.add(words[2]);
			output.append("Package ").append(words[2]).append(" new state: ").append(disabled.contains(words[2]) ? "disabled-user" : "enabled").append("\r\n");
		}
		else
		{
			// Any other command is reported as not found here, where a device's shell would run
			// it.
			output.append("/system/bin/sh: ").append(words[0]).append(": not found\r\n");
		}
		return (output.toString());
	}
}
