/*
 * OCOM device SDK 的简短示例：应用在 Activity 中使用 SDK 的方式。
 * Example.run 是宿主部分：由 Robolectric 创建 Activity，运行 60 秒后销毁。运行方法见 README。
 */
import android.app.Activity;
import android.os.Bundle;

import com.sellatra.ocomdevicesdk.device.OCOMDeviceLoader;
import com.sellatra.ocomdevicesdk.device.card_reader.CardReaderDevice;
import com.sellatra.ocomdevicesdk.device.card_reader.OnReadCardListener;
import com.sellatra.ocomdevicesdk.device.keybroad.KeybroadDevice;
import com.sellatra.ocomdevicesdk.device.keybroad.OnKeybroadListener;
import com.sellatra.ocomdevicesdk.device.keybroad.USBReceiver;
import com.sellatra.ocomdevicesdk.device.qrcode_scanner.ScannerQRCodeDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The runner lets run() drive the Activity lifecycle on the JVM without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * 应用的 Activity
     */
    public static class MainActivity extends Activity {
        /**
         * A single receiver instance is kept in a field so that onDestroy unregisters the same
         * object that onCreate registered.
         */
        private final USBReceiver mUsbReceiver = new USBReceiver();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Called before registration and init, so the debug setting is already in place when
            // they run.
            OCOMDeviceLoader.isDebug(true);
            mUsbReceiver.regist(this);
            // All three listeners are attached before OCOMDeviceLoader.init, so they are already
            // set when the init callback starts card reading.
            KeybroadDevice.getInstance().setOnKeybroadListener(new OnKeybroadListener() {
                @Override
                public void keyPress(String keyValue) {
                    System.out.println("key: " + keyValue);
                }

                // The raw bytes are ignored; only the decoded key value is printed.
                @Override
                public void originData(byte[] originData) {
                }
            });
            CardReaderDevice.getInstance().setOnReadCardListener(new OnReadCardListener() {
                @Override
                public void readCardNo(String cardNo) {
                    System.out.println("card: " + cardNo);
                }

                @Override
                public void originData(int length, byte[] origin) {
                }
            });
            // The scanner listener is given as a lambda because it takes only the scanned content.
            ScannerQRCodeDevice.getInstance().setOnQRCodeScannerListener(content -> System.out.println("scan: " + content));
            // Keyboard details are read and card reading is started only inside the init callback,
            // after the loader has finished initialising.
            OCOMDeviceLoader.init(this, () -> {
                KeybroadDevice keybroad = KeybroadDevice.getInstance();
                System.out.println("inited: keyboard type " + keybroad.getInitDeviceType() + ", number " + keybroad.getInitDeviceNumber());
                CardReaderDevice.getInstance().startReadCardNo();
            });
        }

        @Override
        protected void onDestroy() {
            // Teardown runs in reverse of onCreate: card reading stops, then the receiver is
            // unregistered, then super.onDestroy runs.
            CardReaderDevice.getInstance().stopReadCardNo();
            mUsbReceiver.unregist(this);
            super.onDestroy();
        }
    }

    @Test
    public void run() throws InterruptedException {
        // setup() takes the Activity through create, start and resume, so onCreate and its init
        // call run here.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Holds the test thread for 60 seconds so device callbacks have time to print.
        Thread.sleep(60_000);
        // Destroying the Activity triggers onDestroy and its cleanup.
        controller.destroy();
    }
}
