// Stand-in for the project's backend sensor pages (unreachable here): the WebUI pages with the
// Oxistar view and upgrade cards, their help pages, and the firmware image the upgrade card writes.
package standin;

import static standin.BackendServer.o;
import static standin.WuiPages.page;
import static standin.WuiPages.text;

import org.json.JSONObject;

class SensorPages
{
    static final String VIEW = "wui/sensor", UPGRADE = "wui/sensor/upgrade", FIRMWARE = "sensor/firmware";

    /** The firmware the backend offers; the image carries its version (OxistarStandIn.firmwareImage). */
    static final String LATEST_FIRMWARE = "1.10.0";

    static void register(BackendServer server)
    {
        server.route(VIEW, req -> card("Sensor", "c-oxistarViewCard", "sensorUpgradeHref", UPGRADE));
        server.route(UPGRADE, req -> card("Sensor upgrade", "c-oxistarUpgradeCard", "firmwareImageHref", FIRMWARE));
        // 41 full packets and a short last one
        server.binary(FIRMWARE, OxistarStandIn.firmwareImage(LATEST_FIRMWARE, 16 * 40 + 5));
        server.route(VIEW + "/help", req -> page("Sensor not found",
                text("Switch the sensor on: put a finger in it until its light blinks.", null),
                text("Keep the phone within a few meters of the sensor and try again.", null)));
        server.route(VIEW + "/location", req -> page("Location",
                text("Android finds Bluetooth sensors only while location is on and allowed for this app.", null)));
    }

    private static JSONObject card(String title, String type, String key, String value)
    {
        return o("title", o("text", title), "layout", o("type", type, "latestFirmwareVersion", LATEST_FIRMWARE, key, value,
                "sensorNotFoundHelpHref", VIEW + "/help", "locationHelpHref", VIEW + "/location"));
    }
}
