// Stand-in for a door terminal, a BLE device that cannot be had here. It plugs into Robolectric's
// Bluetooth shadows: it advertises under its name with the UART service's UUID, accepts the GATT connection with the UART
// service, reassembles what the app writes, checks the checksums, derives the key as the app's
// native library does, decrypts the payload and checks it against the keys it accepts (lines of
// the Union server stand-in's keys file for this terminal), then answers command 14 with "0000"
// or the error code. In key-exchange mode it first answers with command 0xD7 and its X25519
// public key, and expects the payload again under the exchanged secret. It answers only through
// notifications, after the app's CCCD write has turned them on.
package doorterminal;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pelsato.virditechblemanager.VirdiBLeBuffer;
import com.pelsato.virditechblemanager.VirdiBLeDataUtil;
import com.pelsato.virditechblemanager.VirdiGattAttributes;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.XECPublicKey;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.SecretKeySpec;

public class DoorTerminal {
    /** What the app's native library uses: SHA-1 over this salt and the nonce. */
    static final byte[] SALT = "mobile-key-sha1".getBytes(StandardCharsets.US_ASCII);
    /** The app library's X25519 public key, which terminals know. */
    static final byte[] APP_PUBLIC_KEY = HexFormat.of().parseHex("f21054a72c03d514615f68ee4435d25ac0001193d2363ada39d84314733ded24");

    /** Answers that break the protocol, to try the app's error paths. */
    public enum Fault { NONE, HEADER_CHECKSUM, EXTRA_LENGTH }

    private final String name;
    private final String mac;
    private final int tid;
    private final List<String[]> keys = new ArrayList<>();
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic tx;
    private KeyPair exchange;
    private boolean notifying;
    private BluetoothGattCallback app;

    public boolean keyExchange;
    public boolean busy;
    public Fault fault = Fault.NONE;
    /** What the terminal decided, one line per request: the code, the key number and the user packet. */
    public final List<String> log = new ArrayList<>();

    /** A terminal that accepts the keys of keysFile whose terminalname or blename is name. */
    public DoorTerminal(String name, String mac, int tid, Path keysFile) throws IOException {
        this.name = name;
        this.mac = mac;
        this.tid = tid;
        for (String line : Files.readAllLines(keysFile, StandardCharsets.UTF_8)) {
            String[] cells = line.split("\t", -1);
            if (!line.startsWith("#") && cells.length >= 12 && (cells[4].equals(name) || cells[11].equals(name))) {
                keys.add(cells);
            }
        }
    }

    /** Starts advertising near the phone. */
    public void install() {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        // Flags, then the complete list of 128-bit service UUIDs (least significant byte first).
        ByteBuffer record = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN).put(new byte[]{2, 1, 6, 17, 7})
                .putLong(VirdiGattAttributes.RX_SERVICE_UUID.getLeastSignificantBits())
                .putLong(VirdiGattAttributes.RX_SERVICE_UUID.getMostSignificantBits());
        ScanResult advertisement = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -50, 0);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advertisement);
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
        }
    }

    private void accept(BluetoothGatt connection) {
        gatt = connection;
        ShadowBluetoothGatt shadow = shadowOf(connection);
        BluetoothGattService uart = new BluetoothGattService(VirdiGattAttributes.RX_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(VirdiGattAttributes.RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                received(value.clone());
                return super.setValue(value);
            }
        };
        tx = new BluetoothGattCharacteristic(VirdiGattAttributes.TX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(VirdiGattAttributes.CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(rx);
        uart.addCharacteristic(tx);
        shadow.addDiscoverableService(uart);
        shadow.allowCharacteristicNotification(tx);
        notifying = false;
        app = shadow.getGattCallback();
        // The app's callback, with the terminal's side of the CCCD write: only then does it notify.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                if (d.getUuid().equals(VirdiGattAttributes.CCCD) && d.getCharacteristic() == tx) {
                    notifying = Arrays.equals(shadow.getLatestWrittenBytes(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                app.onDescriptorWrite(g, d, status);
            }
        });
        message.reset();
        exchange = null;
        // connectGatt has not returned yet: the connection is reported right after it.
        handler.post(() -> shadow.notifyConnection(mac));
    }

    /** One write: [flag][index][payload]; flag 1 single, 2 first, 3 middle, 4 last, 6 an ACK. */
    private void received(byte[] fragment) {
        int flag = fragment[0] & 0xFF;
        if (flag < 1 || flag > 4) {
            return;
        }
        if (flag == 1 || flag == 2) {
            message.reset();
        }
        message.write(fragment, 2, fragment.length - 2);
        if (flag == 1 || flag == 4) {
            byte[] whole = message.toByteArray();
            handler.post(() -> answer(whole));
        }
    }

    private void answer(byte[] request) {
        ByteBuffer header = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN);
        int extraLength = request.length >= 32 ? header.getInt(22) : -1;
        if (extraLength != request.length - 32
                || (request[30] & 0xFF) != VirdiBLeDataUtil.getCheckSum(Arrays.copyOf(request, 30))
                || (request[31] & 0xFF) != VirdiBLeDataUtil.getCheckSum(Arrays.copyOfRange(request, 32, request.length))
                || (request[1] & 0xFF) != 14) {
            reply(14, "3009", new byte[0]);
            return;
        }
        byte[] extra = Arrays.copyOfRange(request, 32, request.length);
        boolean sha1 = request[10 + 1] == 0x01;
        try {
            if (busy) {
                reply(14, "5005", new byte[0]);
            } else if (sha1 && keyExchange) {
                exchange = KeyPairGenerator.getInstance("X25519").generateKeyPair();
                reply(0xD7, "0000", littleEndian(((XECPublicKey) exchange.getPublic()).getU()));
            } else if (sha1) {
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                digest.update(SALT);
                digest.update(request, 10 + 6, 2);
                reply(14, check(decrypt(digest.digest(), extra)), new byte[0]);
            } else if (exchange != null) {
                KeyAgreement agreement = KeyAgreement.getInstance("X25519");
                agreement.init(exchange.getPrivate());
                agreement.doPhase(KeyFactory.getInstance("XDH").generatePublic(
                        new XECPublicKeySpec(NamedParameterSpec.X25519, fromLittleEndian(APP_PUBLIC_KEY))), true);
                reply(14, check(decrypt(agreement.generateSecret(), extra)), new byte[0]);
            } else {
                reply(14, "3009", new byte[0]);
            }
        } catch (java.security.GeneralSecurityException e) {
            log.add("2009 " + e);
            reply(14, "2009", new byte[0]);
        }
    }

    private static byte[] decrypt(byte[] key, byte[] data) throws java.security.GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 32), "AES"));
        return cipher.doFinal(data);
    }

    /** The mobile key followed by the 20-byte or the 37-byte user packet. */
    private String check(byte[] plain) {
        for (String[] key : keys) {
            byte[] mobileKey = Base64.getDecoder().decode(key[3]);
            int packet = plain.length - mobileKey.length;
            if ((packet != 20 && packet != 37) || !Arrays.equals(Arrays.copyOf(plain, mobileKey.length), mobileKey)) {
                continue;
            }
            String country = ascii(plain, mobileKey.length, 4);
            String phone = ascii(plain, mobileKey.length + 4, 12);
            String user = packet == 37 ? ascii(plain, mobileKey.length + 16, 21)
                    : String.valueOf(ByteBuffer.wrap(plain, mobileKey.length + 16, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
            String expected = "0".equals(key[10]) || "ffffffff".equalsIgnoreCase(key[6]) ? "-1" : key[6];
            String now = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
            String code = !country.equals(key[0]) || !phone.equals(key[1]) ? "6009"
                    : (packet == 37) != (key[6].length() == 20) || !user.equals(expected) ? "1009"
                    : now.compareTo(key[8]) < 0 ? "5009"
                    : now.compareTo(key[9]) > 0 ? "4009"
                    : "0000";
            log.add(code + " key " + key[2] + " user packet " + packet + " bytes, user " + user);
            return code;
        }
        log.add("2009 no key of this terminal");
        return "2009";
    }

    private void reply(int command, String errorCode, byte[] extra) {
        if (!notifying) {
            log.add("notifications are off: no answer");
            return;
        }
        ByteBuffer header = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        header.put(0, (byte) 35);
        header.put(1, (byte) command);
        header.put(18, errorCode.getBytes(StandardCharsets.US_ASCII));
        header.putInt(22, extra.length);
        header.putInt(26, tid);
        int sum = VirdiBLeDataUtil.getCheckSum(Arrays.copyOf(header.array(), 30));
        header.put(30, (byte) (fault == Fault.HEADER_CHECKSUM ? sum + 1 : sum));
        header.put(31, (byte) VirdiBLeDataUtil.getCheckSum(extra));
        if (fault == Fault.EXTRA_LENGTH) {
            extra = Arrays.copyOf(extra, extra.length + 1);  // a byte more than the header declares
        }
        for (VirdiBLeBuffer fragment : VirdiBLeDataUtil.makeBlePacket(header.array(), extra)) {
            byte[] value = fragment.getBytes().clone();
            tx.setValue(value);
            app.onCharacteristicChanged(gatt, tx, value);
        }
    }

    private static String ascii(byte[] data, int from, int length) {
        return new String(data, from, length, StandardCharsets.US_ASCII).replace("\0", "").trim();
    }

    private static byte[] littleEndian(BigInteger u) {
        byte[] big = u.toByteArray();
        byte[] out = new byte[32];
        for (int i = 0; i < Math.min(32, big.length); i++) {
            out[i] = big[big.length - 1 - i];
        }
        return out;
    }

    private static BigInteger fromLittleEndian(byte[] little) {
        byte[] big = new byte[little.length];
        for (int i = 0; i < little.length; i++) {
            big[i] = little[little.length - 1 - i];
        }
        return new BigInteger(1, big);
    }
}
