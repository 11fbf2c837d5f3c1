package com.velvalor.app.ble;

import com.pelsato.virditechblemanager.VirdiBLeBuffer;
import com.pelsato.virditechblemanager.VirdiBLeDataUtil;
import com.pelsato.virditechblemanager.packet.HeaderPacket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Verdi 프로토콜
 */
public class VirdiBLeProtocol {
	/**
	 * Builds the open-door packet for SHA1 mode. extraData must not be null, and its length and
	 * checksum go into the header. The header plus extraData are split into BLE buffers by
	 * makeBlePacket.
	 */
	public static ArrayList<VirdiBLeBuffer> getOpenDoorProtocolForSHA1(byte[] extraData, byte[] kAppS) {
		HeaderPacket headerPacket = new HeaderPacket();
		headerPacket.setStart(35);     // 시작 값
		headerPacket.setCommand(14);   // 명령어 타입
		headerPacket.setParam1(0x01);   // 이 앱의 CompanyCode는 1
		headerPacket.setParam2(0x0A);   // 이 앱의 ModelType은 10(0x0A)

		byte[] subCommand = new byte[8];
		// 기본 하드코딩된 값
		// EC 모드로 동작시 0x02 / SHA1 모드로 동작시 0x01 설정
		subCommand[0] = 0x02;
		subCommand[1] = 0x01;
		subCommand[2] = 0x03;
		subCommand[3] = 0x00;
		subCommand[4] = 0x00;
		subCommand[5] = 0x01;

		// kAppS must hold at least two bytes, and only the first two are sent. A shorter array
		// throws ArrayIndexOutOfBoundsException.
		subCommand[6] = kAppS[0];
		subCommand[7] = kAppS[1];

		// sub command
		headerPacket.setParam3(subCommand);
		headerPacket.setErrorCode("0000");
		headerPacket.setExtraDataLen(extraData.length);
		// The header checksum is taken from getBytes() only after every other header field,
		// including the extra-data length, has been set. Changing a header field after this line
		// leaves the checksum stale.
		headerPacket.setHeaderCheckSum(VirdiBLeDataUtil.getCheckSum(headerPacket.getBytes()));
		headerPacket.setExtraCheckSum(VirdiBLeDataUtil.getCheckSum(extraData));

		return VirdiBLeDataUtil.makeBlePacket(headerPacket.getBytes(), extraData);
	}

	/**
	 * ECDH variant with the same header fields but a 5-byte sub command that carries no key bytes.
	 */
	public static ArrayList<VirdiBLeBuffer> getOpenDoorProtocolForECDH(byte[] extraData) {
		HeaderPacket headerPacket = new HeaderPacket();
		headerPacket.setStart(35);     // 시작 값
		headerPacket.setCommand(14);   // 명령어 타입
		headerPacket.setParam1(0x01);   // 이 앱의 CompanyCode는 1
		headerPacket.setParam2(0x0A);   // 이 앱의 ModelType은 10(0x0A)

		byte[] subCommand = new byte[5];
		// 기본 하드코딩된 값
		// EC 모드로 동작시 0x02 / SHA1 모드로 동작시 0x01 설정
		subCommand[0] = 0x02;
		subCommand[1] = 0x00; // 도어 실린더를 켰을때 알파벳 2자리가 출력됨
		subCommand[2] = 0x03;
		subCommand[3] = 0x00;
		subCommand[4] = 0x00;

		// sub command
		headerPacket.setParam3(subCommand);
		headerPacket.setErrorCode("0000");
		headerPacket.setExtraDataLen(extraData.length);
		headerPacket.setHeaderCheckSum(VirdiBLeDataUtil.getCheckSum(headerPacket.getBytes()));
		headerPacket.setExtraCheckSum(VirdiBLeDataUtil.getCheckSum(extraData));

		return VirdiBLeDataUtil.makeBlePacket(headerPacket.getBytes(), extraData);
	}

	/**
	 * 암호 모드 설정하기
	 *
	 * @param param param[4] ~ param[7] 값이 SHA1 일때 0x00 0x00 0x00 0x00 / ECDH 일때 0x00 0x00 0x00 0x01
	 * @return ArrayList<VirdiBLeBuffer>
	 */
	public static ArrayList<VirdiBLeBuffer> setEncryption(byte[] param) {
		// Unlike the open-door packets, Param1 to Param3 are left unset. param travels as extra
		// data, with its length and checksum in the header.
		HeaderPacket headerPacket = new HeaderPacket();
		headerPacket.setStart(33);     // 시작 값
		headerPacket.setCommand(215); // 명령어 타입
		headerPacket.setErrorCode("0000");
		headerPacket.setExtraDataLen(param.length);
		headerPacket.setHeaderCheckSum(VirdiBLeDataUtil.getCheckSum(headerPacket.getBytes()));
		headerPacket.setExtraCheckSum(VirdiBLeDataUtil.getCheckSum(param));

		return VirdiBLeDataUtil.makeBlePacket(headerPacket.getBytes(), param);
	}

	/**
	 * int 값 그대로 byte[] 넣을때
	 *
	 * @param param int 값
	 * @return 바이트 값
	 */
	public static byte[] intToByteArray(int param) {
		// Example: intToByteArray(1) gives 01 00 00 00.
		ByteBuffer buffer = ByteBuffer.allocate(4);
		// 리틀엔디안 방식으로...
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(param);
		return buffer.array();
	}

	/**
	 * int, int 값 byte[] 넣을때
	 *
	 * @param param1 첫 번째 int 값
	 * @param param2 두 번째 int 값
	 * @return 바이트 값
	 */
	public static byte[] intToByteArray(int param1, int param2) {
		// param1 is written first. Example: (1, 2) gives 01 00 00 00 02 00 00 00.
		ByteBuffer buffer = ByteBuffer.allocate(8);
		// 리틀엔디안 방식으로...
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(param1);
		buffer.putInt(param2);
		return buffer.array();
	}
}
