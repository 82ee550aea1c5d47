package com.lanrodex.sdk;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class StreamUtils
{
   static void copyStream(final InputStream input, final OutputStream output) throws IOException
   {
      final byte[] buf = new byte[4096];

      // The loop ends when read returns -1.
      for(int length; (length = input.read(buf)) > 0; )
         output.write(buf, 0, length);

      output.flush();
   }

   static void closeAll(final Closeable ... streams)
   {
      // Closes only the first non-null entry; later entries are the streams it wraps.
      for(final Closeable stream : streams)
      {
         if(stream == null)
            continue;

         try
         {
            stream.close();
         }
         catch(final IOException ioException)
         {
            ErrorLogger.logError(ioException);
         }

         break;
      }
   }

   static boolean copyLimited(final InputStream input, final OutputStream output, final int limit) throws IOException
   {
      // Copies input to output, writing at most limit bytes. Returns
      // false as soon as more than limit bytes have been read from input.
      final byte[] buf = new byte[4096];
      int total = 0;

      for(int length; (length = input.read(buf)) > 0; )
      {
         // For example, with a limit of 5000 and two 4096-byte reads, the first writes 4096 and
         // the second writes 904. The total then reaches 8192, which is over 5000, so the method
         // returns false. Reading exactly limit bytes returns true.
         output.write(buf, 0, Math.min(length, limit - total));
         total += length;

         if(total > limit)
            return(false);
      }

      output.flush();

      return(true);
   }

   static boolean isEmpty(final String value)
   {
      return((value == null) || (value.length() == 0));
   }

   static boolean isHex(final byte[] candidate)
   {
      // Odd lengths are rejected. Upper- and lowercase digits are both accepted, so a 32-byte UUID
      // passes.
      if((candidate.length % 2) != 0)
         return(false);

      for(final byte b : candidate)
         if(!(('0' <= b) && (b <= '9')) && !(('a' <= b) && (b <= 'f')) && !(('A' <= b) && (b <= 'F')))
            return(false);

      return(true);
   }
}
