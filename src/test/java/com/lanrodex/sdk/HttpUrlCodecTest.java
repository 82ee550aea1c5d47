/*
 * Round-trips text holding a space, reserved characters, plus, percent and two non-ASCII
 * characters through the IHttpUrl codec handed over by initialize.
 */
package com.lanrodex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrodex.sdk.jni.IHttpUrl;
import com.lanrodex.sdk.jni.JavaServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpUrlCodecTest
{
   @Test
   public void encodedTextIsPercentEncodedAndDecodesBack()
   {
      LanrodexBootstrap.initialize(RuntimeEnvironment.getApplication());
      final IHttpUrl codec = JavaServices.httpUrl;
      final String text = "a b&c=d/e?f#g+h%i\u00e9\u20ac";

      final String encoded = new String(codec.urlEncode(text.getBytes()));

      // Only unreserved characters and percent escapes may remain; %C3%A9 is the UTF-8 encoding of
      // the accented e.
      assertTrue(encoded, encoded.matches("[A-Za-z0-9_.~*'()!%-]+"));
      assertTrue(encoded, encoded.contains("%20") && encoded.contains("%26") && encoded.contains("%C3%A9"));
      assertEquals(text, new String(codec.urlDecode(encoded.getBytes())));
   }
}
