package com.lanteza.wms.server;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFutureListener;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

/**
 * The HTTP/1.1 side of the server: reads requests (request line, headers, Content-Length body of at most
 * MAX_BODY_SIZE bytes, else 413) from a connection, hands each to the first HTTP streamer that can handle its path
 * and writes the response back; 404 when none can.
 * A connection no streamer served is closed after IDLE_SECONDS without traffic.
 */
public class ServerHTTPHandler extends IoHandlerAdapter
{
	public static final String SESSIONINFO_ATTR = "wmsSessionInfo";
	public static final String ADAPTER_ATTR = "wmsHTTPStreamerAdapter";
	public static final String BUFFER_ATTR = "wmsHTTPBuffer";
	public static final int IDLE_SECONDS = 30;
	public static final int MAX_HEADER_SIZE = 16384;
	public static final int MAX_BODY_SIZE = 1048576;

	protected IVHost vhost = null;

	public ServerHTTPHandler(IVHost vhost)
	{
		this.vhost = vhost;
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		session.setAttribute(SESSIONINFO_ATTR, new RtmpSessionInfo());
		session.setAttribute(BUFFER_ATTR, new ByteArrayOutputStream());
		session.setIdleTime(IdleStatus.BOTH_IDLE, IDLE_SECONDS);
	}

	@Override
	public void messageReceived(IoSession session, Object message)
	{
		ByteBuffer in = (ByteBuffer)message;
		byte[] data = new byte[in.remaining()];
		in.get(data);
		ByteArrayOutputStream buffer = (ByteArrayOutputStream)session.getAttribute(BUFFER_ATTR);
		buffer.write(data, 0, data.length);

		while (session.isConnected())
		{
			byte[] bytes = buffer.toByteArray();
			int headerEnd = indexOf(bytes, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			if (headerEnd < 0)
			{
				if (bytes.length > MAX_HEADER_SIZE)
					badRequest(session);
				return;
			}
			RtmpRequestMessage request = parseHeader(new String(bytes, 0, headerEnd, StandardCharsets.ISO_8859_1));
			if (request == null)
			{
				badRequest(session);
				return;
			}
			int bodyLength = 0;
			try
			{
				bodyLength = request.getHeader("content-length") == null ? 0 : Integer.parseInt(request.getHeader("content-length").trim());
			}
			catch (NumberFormatException e)
			{
				badRequest(session);
				return;
			}
			if (bodyLength < 0)
			{
				badRequest(session);
				return;
			}
			if (bodyLength > MAX_BODY_SIZE)
			{
				refuse(session, 413);
				return;
			}
			int requestEnd = headerEnd + 4 + bodyLength;
			if (bytes.length < requestEnd)
				return;
			request.setBody(Arrays.copyOfRange(bytes, headerEnd + 4, requestEnd));
			buffer.reset();
			buffer.write(bytes, requestEnd, bytes.length - requestEnd);

			if (session.getRemoteAddress() instanceof InetSocketAddress)
				request.setRemoteAddr(((InetSocketAddress)session.getRemoteAddress()).getAddress().getHostAddress());
			handleRequest(session, request);
		}
	}

	protected static int indexOf(byte[] bytes, byte[] pattern)
	{
		for (int i = 0; i + pattern.length <= bytes.length; i++)
		{
			int j = 0;
			while (j < pattern.length && bytes[i + j] == pattern[j])
				j++;
			if (j == pattern.length)
				return i;
		}
		return -1;
	}

	/**
	 * Parses the request line and headers of an HTTP request; null if the request line is not METHOD PATH HTTP/x.y
	 */
	protected RtmpRequestMessage parseHeader(String header)
	{
		String[] lines = header.split("\r\n");
		String[] requestLine = lines[0].split(" ");
		if (requestLine.length != 3 || !requestLine[2].startsWith("HTTP/") || !requestLine[1].startsWith("/"))
			return null;
		RtmpRequestMessage request = new RtmpRequestMessage(RtmpRequestMessage.TYPE_HTTP, vhost);
		request.setMethod(requestLine[0]);
		request.setPath(requestLine[1]);
		for (int i = 1; i < lines.length; i++)
		{
			int pos = lines[i].indexOf(':');
			if (pos > 0)
				request.setHeader(lines[i].substring(0, pos).trim(), lines[i].substring(pos + 1).trim());
		}
		return request;
	}

	protected void handleRequest(IoSession session, RtmpRequestMessage request)
	{
		for (IHTTPStreamerAdapter adapter : vhost.getHTTPStreamerContext().getHTTPStreamerAdapters())
		{
			if (adapter.canHandle(request.getPath()))
			{
				session.setAttribute(ADAPTER_ATTR, adapter);
				service(session, adapter, request);
				return;
			}
		}
		RtmpResponseMessage response = new RtmpResponseMessage();
		response.setResponseCode(404);
		write(session, response, "close".equalsIgnoreCase(request.getHeader("connection")));
	}

	/**
	 * Hands a request (or the idle tick) to an HTTP streamer and writes the response, unless the request waits
	 * (pending) for a stream; the idle tick writes the response of a waiting request once it is served. One at a
	 * time per connection (the I/O thread and the idle tick), so a request does not turn pending in between.
	 */
	public void service(IoSession session, IHTTPStreamerAdapter adapter, RtmpRequestMessage request)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(SESSIONINFO_ATTR);
		synchronized (sessionInfo)
		{
			boolean wasPending = sessionInfo.isPendingRequest();
			RtmpResponseMessage response = new RtmpResponseMessage();
			adapter.service(session, request, response);
			boolean served = request.getType() == RtmpRequestMessage.TYPE_IDLE ? wasPending && !sessionInfo.isPendingRequest() : !sessionInfo.isPendingRequest();
			if (served && session.isConnected())
				write(session, response, false);
		}
	}

	protected void write(IoSession session, RtmpResponseMessage response, boolean close)
	{
		byte[] header = response.getHeaderBytes();
		ByteBuffer out = ByteBuffer.allocate(header.length + response.getBody().size());
		out.put(header);
		out.put(response.getBody().toByteArray());
		out.flip();
		WriteFuture future = session.write(out);
		if (close)
			future.addListener(IoFutureListener.CLOSE);
	}

	protected void badRequest(IoSession session)
	{
		refuse(session, 400);
	}

	// answers the request with the response code and closes the connection
	protected void refuse(IoSession session, int responseCode)
	{
		RtmpResponseMessage response = new RtmpResponseMessage();
		response.setResponseCode(responseCode);
		write(session, response, true);
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		if (session.getAttribute(ADAPTER_ATTR) == null)
			session.close();
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(ServerHTTPHandler.class).warn("ServerHTTPHandler.exceptionCaught: " + cause.toString());
		session.close();
	}
}
