/*
 * Builds and parses a simple binary message frame. The frame holds a version byte, then a
 * length-prefixed sender name and a length-prefixed receiver name. Next come an 8-byte message id,
 * a type byte, 4 zero reserved bytes, and a 4-byte content length followed by the content.
 * constructionMessage writes these fields in that order, and resolverReceiveMessage reads them
 * back in the same order into a map. Both rely on two helpers that convert numbers to and from
 * little-endian bytes by way of binary strings.
 */
package com.kafka;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 简易协议
 */

public class IppHelper {
	
	
	/** 消息ID计数器，以当前时间为初始值 */
	private static AtomicLong counter = new AtomicLong(System.currentTimeMillis());
	
	
//	消息的第一个字段是协议的版本号，这个字段为1个字节，无符号整型。
//
//	接着是消息的发送者的名称，这个字段有1个字节的长度字段，数据类型是无符号整型，后面跟的是具体的数据，一般为string类型。
//
//	消息的第三个字段是接受者的名称，其格式和消息发送者的格式相同。
//
//	消息的第四个字段是消息ID，为64位无符号长整型。
//
//	消息的第五个字段是消息类型，1 个字节的无符号整型。
//
//	第六个字段为预留字段，总计4个字节。
//
//	第七个字段为消息内容体的长度，为4个字节的无符号整型，后面跟的是具体的消息内容。
	
	

	/**
	 * 
	 * 构造消息体
	 * @param msgtype	//消息类型
	 * @param to		//接收方用户名
	 * @param from		//发送方用户名
	 * @param content	//内容
	 * @return 消息字节数组
	 */
	public static byte[] constructionMessage(String topic,byte msgtype,String to,String from,byte []content ) throws Exception{
		
		// Bytes are collected in a growable list, because the total size depends on the name and
		// content lengths; the list is copied into an array at the end.
		List<Byte> payload=new ArrayList<Byte>();
		
		//协议版本号 1字节 无符号整型
		payload.add((byte) 1);
		
		//获取from 转换为byte数组
		byte []fromByte=from.getBytes();
		// The length is cast to one byte, so only the low 8 bits of the byte count are kept; the
		// parser reads this byte back as 0 to 255.
		byte fromLen=(byte) fromByte.length;
		// 放入from长度
		payload.add(fromLen);
		// 放入from内容
		for (byte b : fromByte) {
			payload.add(b);
		}
		
		//获取to 转换为byte数组
		byte []toByte=to.getBytes();
		byte toLen=(byte) toByte.length;
		// 放入to长度
		payload.add(toLen);
		// 放入to内容
		for (byte b : toByte) {
			payload.add(b);
		}
		
		//消息ID 64位无符号长整型 总计8个字节
		byte []msgid= longToByteArray(counter.incrementAndGet(),8);
		
		for (byte b : msgid) {
			payload.add(b);
		}
		
		//消息类型 无符号整型 ，一个字节
		payload.add(msgtype);
		
		//为预留字段，总计4个字节
		byte []reserved=new byte[4];
		for (byte b : reserved) {
			payload.add(b);
		}
		
		//内容体的内容长度
		byte [] contentLen=longToByteArray((long) content.length, 4);
		for (byte b : contentLen) {
			payload.add(b);
		}
		
		// 最后塞入内容
		for (byte b : content) {
			payload.add(b);
		}
		
		//转成byte数组
		byte[] payloadByte = new byte[payload.size()];
		int i=0;
		for (Byte b : payload) {
			payloadByte[i]=b;
			i++;
		}
		
		return payloadByte;
	}
	
	
	
	/**
	 * Returns null for any malformed frame, because a short array makes an arraycopy throw and the
	 * catch below turns that into null. On success the map holds ver, from, to, msgid (a Long),
	 * msgtype, reserved and content.
	 */
	public static Map<String, Object> resolverReceiveMessage(byte[] receivedMsg) throws Exception{
		try {
			Map<String, Object> msgMap=new HashMap<>();
			int start=0;
			int len;
			byte[] bs=new byte[1];
			System.arraycopy(receivedMsg, start, bs, 0, bs.length);
			msgMap.put("ver", byteToObject(bs));
			start+=bs.length;
			
			// 发送方登录名
			bs=new byte[1];
			System.arraycopy(receivedMsg, start, bs, 0, bs.length);
			msgMap.put("fromlen", (len=(Integer) byteToObject(bs)));
			start+=bs.length;
			bs=new byte[len];
			System.arraycopy(receivedMsg, start, bs, 0, bs.length);
			msgMap.put("from", new String(bs));
			start+=len;
			
			// 目的用户登录名
			bs=new byte[1];
			System.arraycopy(receivedMsg, start, bs, 0, bs.length);
			msgMap.put("tolen", (len=(Integer) byteToObject(bs)));
			start+=bs.length;
			bs=new byte[len];
			System.arraycopy(receivedMsg, start, bs, 0, bs.length);
			msgMap.put("to", new String(bs));
			start+=len;
			
			// msg_id
			bs=new byte[8];
			System.arraycopy(receivedMsg, start, bs, 0, bs.length);
			msgMap.put("msgid", byteToObject(bs));
			start+=bs.length;
			
			// msg_type
			bs=new byte[1];
			System.arraycopy(receivedMsg, start, bs, 0, bs.length);
			msgMap.put("msgtype", byteToObject(bs));
			start+=bs.length;
			
			// reserved
			bs=new byte[4];
			System.arraycopy(receivedMsg, start, bs, 0, bs.length);
			msgMap.put("reserved", byteToObject(bs));
			start+=bs.length;
			
			// 解析content
			bs=new byte[4];
			System.arraycopy(receivedMsg, start, bs, 0, bs.length);
			msgMap.put("contentlen",len= (Integer) byteToObject(bs));
			start+=bs.length;
			// Checks the declared content length against the bytes actually left before allocating
			// the buffer.
			if (len < 0 || len > receivedMsg.length - start) {
				return null;
			}
			bs=new byte[len];
			System.arraycopy(receivedMsg, start, bs, 0, bs.length);
			msgMap.put("content",new String(bs));
			
			// The length entries were only needed while parsing, so they are dropped from the
			// result.
			msgMap.remove("fromlen");
			msgMap.remove("tolen");
			msgMap.remove("contentlen");
			
			return msgMap;
		}catch (Exception e) {
			return null;
		}
	}
	
	
	
	/*小端序 byte 数组转成十进制*/
	private static Object byteToObject(byte[] bytes) {
		
		//存储byte数组中的所有数拼接起来的二进制字符串
        StringBuilder sb  = new StringBuilder("");
        //获取byteLength
        int size = bytes.length;
        //对bytes数组进行循环操作
        for (byte b : bytes) {
            //转成无符号的8位二进制字符串，后面的字节放在高位
            sb.insert(0, Integer.toBinaryString((b & 0xff) + 0x100).substring(1));
        }
        //如果字节数组的长度大于4解析成long整形
        if (size  > 4) {
            // Longer than 4 bytes means the 8-byte id. A value with the top bit set would make
            // parseLong throw, and the same holds for parseInt on a 4-byte value of 2^31 or more.
            return Long.parseLong(sb.toString(), 2);
        } else {//否则解析成int型
            return Integer.parseInt(sb.toString(), 2);
        }
	}
	
	
	/*将数值按小端序转成指定字节数的byte数组*/
	private static byte[] longToByteArray(Long value,int byteCount) {
		// The value must fit in byteCount bytes. Example: 300 with byteCount 4 pads to 32 bits,
		// and h=4 takes the last 8 bits (44) into bytes[0]. Then h=3 gives 1 for bytes[1], so the
		// result is [44,1,0,0].
		String binary = Long.toBinaryString(value);
		StringBuilder sb = new StringBuilder(binary);
		if (binary.length() < byteCount*8) {
			for (int i = 0; i < (byteCount*8 - binary.length()); i++) {
				sb.insert(0, "0");
			}
		}
		binary = sb.toString();
		byte[] bytes = new byte[byteCount];
	
		for(int h =  bytes.length;h>0;h--){
			String subString = binary.substring((h-1)*8, h*8);
			for (int i = subString.length() - 1,j = 0;i >= 0;i--,j++) {
				// The compound assignment casts the double back to byte, so a bit pattern of 128
				// or more becomes the matching negative byte.
				bytes[bytes.length-h] += Byte.parseByte(subString.charAt(i)+"") * Math.pow(2, j);
			}
	
		}
		return bytes;
	}

	
	public static void main(String[] args) throws Exception {
		// Round-trips a sample frame; note that the receiver name is passed before the sender
		// name.
		Map<String, Object> map= resolverReceiveMessage(constructionMessage("top",(byte)4,"\u8a79\u4e09","\u7f8e\u56fd","Welcome you \u4e09\u5a03\u5b50".getBytes()));
		System.out.println(map.toString());
	}
	
}
