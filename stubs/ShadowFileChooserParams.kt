// Stand-in for the system WebView's part of WebChromeClient.FileChooserParams.parseResult: Robolectric has
// no WebView provider. It gives the URIs that a file chooser's result picked, as the WebView does.
package stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            val clip = data.clipData
            val uris = if (clip == null) listOfNotNull(data.data) else (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
            return uris.ifEmpty { null }?.toTypedArray()
        }
    }
}
