/*
 * Blurs a bitmap with a separable weighted moving average: blur gets a working bitmap from
 * prepareBitmap, then runs a horizontal pass from the pixel array into three per-channel buffers
 * and a vertical pass from those buffers back into the pixel array. Each pass slides a window of
 * 2*radius+1 samples whose weights rise linearly to radius+1 at the centre. It updates running
 * sums at each step instead of summing the whole window again. The ring buffer, edge-index cache
 * and division table are shared by both passes.
 */
package landetix.blurimage;

import android.graphics.Bitmap;

public class FastBlur
{
  public static Bitmap blur(Bitmap source, int radius, boolean reuseSource)
  {
    // A radius below 1 returns null before prepareBitmap runs, so a null source is not rejected in
    // that case.
    if (radius < 1)
      return null;
    Bitmap bitmap = prepareBitmap(source, reuseSource);
    // Radius 1 skips both passes and returns the prepared copy, or the source itself, with its
    // pixels unchanged.
    if (radius == 1)
      return bitmap;
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int pixelCount = width * height;
    int[] pixels = new int[pixelCount];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    int maxX = width - 1;
    int maxY = height - 1;
    // div is the window length, for example 5 samples for radius 2.
    int div = radius + radius + 1;
    short[] reds = new short[pixelCount];
    short[] greens = new short[pixelCount];
    short[] blues = new short[pixelCount];
    int[] limits = new int[Math.max(width, height)];
    // divSum equals radius+1, the centre weight, and its square is the sum of all weights: radius
    // 2 gives weights 1,2,3,2,1, which sum to 9. A weighted sum of 0..255 channel values is at
    // most 255*9, so 9*256 table entries cover every possible sum.
    int divSum = div + 1 >> 1;
    int divSumSquared = divSum * divSum;
    int dvLength = divSumSquared * 256;
    // Lookup table that divides a weighted channel sum by the total weight
    short[] dv = new short[dvLength];
    for (int index = 0;index < dvLength; ++index)
      dv[index] = ((short)(index / divSumSquared));
    // Ring buffer of the RGB values of the div samples now in the window; stackPointer rotates
    // through the slots instead of shifting them.
    int[][] stack = new int[div][3];
    int weightBase = radius + 1;
    int pixelIndex = 0;
    int rowStart = 0;
    // Horizontal pass: blur each row into the per-channel buffers
    for (int y = 0; y < height; ++y)
    {
      // The out sums hold the unweighted total of samples at or left of the centre, the in sums
      // those right of it, and rSum/gSum/bSum the weighted total.
      int boutSum = 0;
      int rinSum = 0;
      int ginSum = 0;
      int binSum = 0;
      int routSum = 0;
      int goutSum = 0;
      int bSum = 0;
      int gSum = 0;
      int rSum = 0;
      int offset = -radius;
      while (true)
      {
        if (offset > radius)
          break;
        // Offsets past either edge clamp to column 0 or maxX, so edge pixels are repeated to fill
        // the window.
        int pixel = pixels[(pixelIndex + Math.min(maxX, Math.max(offset, 0)))];
        int[] entry = stack[(offset + radius)];
        entry[0] = ((pixel & 0xFF0000) >> 16);
        entry[1] = ((pixel & 0xFF00) >> 8);
        entry[2] = (pixel & 0xFF);
        int weight = weightBase - Math.abs(offset);
        rSum += entry[0] * weight;
        gSum += entry[1] * weight;
        bSum += entry[2] * weight;
        // The centre sample (offset 0) goes into the out sums because it falls to the left half
        // after the first step.
        if (offset > 0)
        {
          rinSum += entry[0];
          ginSum += entry[1];
          binSum += entry[2];
        }
        else
        {
          routSum += entry[0];
          goutSum += entry[1];
          boutSum += entry[2];
        }
        ++offset;
      }
      int stackPointer = radius;
      for (int x = 0; x < width; ++x)
      {
        reds[pixelIndex] = dv[rSum];
        greens[pixelIndex] = dv[gSum];
        blues[pixelIndex] = dv[bSum];
        // Moving one step right lowers each left-half weight by one and raises each right-half
        // weight by one, which is done by subtracting outSum and adding the in sum including the
        // new sample. With radius 1 and window a,b,c: sum a+2b+c, out a+b, in c. With new sample
        // d: (a+2b+c)-(a+b)+(c+d) = b+2c+d.
        int rSumLeft = rSum - routSum;
        int gSumLeft = gSum - goutSum;
        int bSumLeft = bSum - boutSum;
        // This slot holds the leftmost sample, which leaves the window; it is taken out of the out
        // sums and then reused for the incoming sample.
        int[] entry = stack[((stackPointer - radius + div) % div)];
        int routLeft = routSum - entry[0];
        int goutLeft = goutSum - entry[1];
        int boutLeft = boutSum - entry[2];
        if (y == 0)
          limits[x] = Math.min(x + radius + 1, maxX);
        int pixel = pixels[(rowStart + limits[x])];
        entry[0] = ((pixel & 0xFF0000) >> 16);
        entry[1] = ((pixel & 0xFF00) >> 8);
        entry[2] = (pixel & 0xFF);
        int rinNext = rinSum + entry[0];
        int ginNext = ginSum + entry[1];
        int binNext = binSum + entry[2];
        rSum = rSumLeft + rinNext;
        gSum = gSumLeft + ginNext;
        bSum = bSumLeft + binNext;
        // After advancing, the slot at stackPointer is the new centre, so its values move from the
        // in sums to the out sums.
        stackPointer = (stackPointer + 1) % div;
        int[] nextEntry = stack[(stackPointer % div)];
        routSum = routLeft + nextEntry[0];
        goutSum = goutLeft + nextEntry[1];
        boutSum = boutLeft + nextEntry[2];
        rinSum = rinNext - nextEntry[0];
        ginSum = ginNext - nextEntry[1];
        binSum = binNext - nextEntry[2];
        ++pixelIndex;
      }
      rowStart += width;
    }
    // Vertical pass: blur each column of the buffers back into the pixels, keeping alpha
    for (int x = 0; x < width; ++x)
    {
      int offset = -radius;
      int boutSum = 0;
      int rinSum = 0;
      int ginSum = 0;
      int binSum = 0;
      int routSum = 0;
      int goutSum = 0;
      int bSum = 0;
      int gSum = 0;
      int rSum = 0;
      // rowOffset starts above the top row. Math.max clamps those rows to row 0, and stopping the
      // increment at maxY clamps rows past the bottom to the last row, the same edge rule as the
      // horizontal pass.
      int rowOffset = offset * width;
      while (true)
      {
        if (offset > radius)
          break;
        int index = x + Math.max(0, rowOffset);
        int[] entry = stack[(offset + radius)];
        entry[0] = reds[index];
        entry[1] = greens[index];
        entry[2] = blues[index];
        int weight = weightBase - Math.abs(offset);
        rSum += reds[index] * weight;
        gSum += greens[index] * weight;
        bSum += blues[index] * weight;
        if (offset > 0)
        {
          rinSum += entry[0];
          ginSum += entry[1];
          binSum += entry[2];
        }
        else
        {
          routSum += entry[0];
          goutSum += entry[1];
          boutSum += entry[2];
        }
        if (offset < maxY)
          rowOffset += width;
        ++offset;
      }
      int outIndex = x;
      int stackPointer = radius;
      for (int y = 0; y < height; ++y)
      {
        // The original alpha byte is kept and only the RGB channels are replaced by the averages.
        pixels[outIndex] = (0xFF000000 & pixels[outIndex] | dv[rSum] << 16 | dv[gSum] << 8 | dv[bSum]);
        int rSumLeft = rSum - routSum;
        int gSumLeft = gSum - goutSum;
        int bSumLeft = bSum - boutSum;
        int[] entry = stack[((stackPointer - radius + div) % div)];
        int routLeft = routSum - entry[0];
        int goutLeft = goutSum - entry[1];
        int boutLeft = boutSum - entry[2];
        if (x == 0)
          limits[y] = (width * Math.min(y + weightBase, maxY));
        int index = x + limits[y];
        entry[0] = reds[index];
        entry[1] = greens[index];
        entry[2] = blues[index];
        int rinNext = rinSum + entry[0];
        int ginNext = ginSum + entry[1];
        int binNext = binSum + entry[2];
        rSum = rSumLeft + rinNext;
        gSum = gSumLeft + ginNext;
        bSum = bSumLeft + binNext;
        stackPointer = (stackPointer + 1) % div;
        int[] nextEntry = stack[stackPointer];
        routSum = routLeft + nextEntry[0];
        goutSum = goutLeft + nextEntry[1];
        boutSum = boutLeft + nextEntry[2];
        rinSum = rinNext - nextEntry[0];
        ginSum = ginNext - nextEntry[1];
        binSum = binNext - nextEntry[2];
        outIndex += width;
      }
    }
    // setPixels needs a mutable bitmap: the copy made by prepareBitmap is mutable, and a reused
    // source must already be.
    bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    return bitmap;
  }

  private static Bitmap prepareBitmap(Bitmap source, boolean reuseSource)
  {
      if (source == null)
          throw new NullPointerException("Blur bitmap original isn't null");
    Bitmap result;
    Bitmap.Config config = source.getConfig();
    // Only these two configs are accepted; any other config throws before any pixel is read.
    if ((config != Bitmap.Config.ARGB_8888) && (config != Bitmap.Config.RGB_565))
      throw new RuntimeException("Blur bitmap only supported Bitmap.Config.ARGB_8888 and Bitmap.Config.RGB_565.");
      // Without reuse the caller's bitmap stays untouched and a mutable copy in the same config is
      // blurred; with reuse the source's own pixels are overwritten.
      if (!reuseSource)
          result = source.copy(config, true);
      else
          result = source;
    return result;
  }
}
