/*
 * Writes a temp record file of 30 one-second GENC packets built from a seeded noisy sine and reads
 * it back through FileBasedTempDataArray. It then loads that array into the SAC and miniSEED
 * holders and checks the bytes they write, field by field. A last test checks COSMOS style files.
 * The static samples and data are built once in writeTempFile and only read afterwards, so the
 * tests do not depend on each other. The first second carries clock byte 90 and the rest carry
 * 100; the clock and timing-quality checks rely on that split.
 */
package kmi.seismic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edu.iris.dmc.seedcodec.Steim1;
import edu.iris.dmc.seedcodec.Steim2;
import kmi.tools.FileBasedIntArray;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.FileUtil;
import kmi.tools.GencPacket;

/** The archivers' temp records and the SAC and miniSEED files, read back against their specifications. */
class EventFileFormatsTest
{
  /**
   * 100 samples per second for 30 seconds gives N = 3000.
   */
  static final int SPS = 100, SECONDS = 30, N = SPS * SECONDS;
  static final int START = 1700000000;   // 2023-11-14 22:13:20 UTC, day 318
  static int[] samples = new int[N];
  @TempDir static Path dir;
  static FileBasedTempDataArray data;

  /** A temp file as EvtArchiver writes it: per second a length, a clock byte and a GENC packet. */
  @BeforeAll
  static void writeTempFile() throws Exception
  {
    FileUtil.setKMITempDir(dir.toString());
    // A fixed seed makes the samples the same on every run.
    java.util.Random random = new java.util.Random(7);
    for (int i = 0; i < N; i++)
      samples[i] = (int) (3000000 * Math.sin(i / 9.0)) + random.nextInt(20001) - 10000;
    samples[5] = -(1 << 28);   // a difference that takes 5 GENC bytes and a Steim2 30-bit word
    String file = dir.resolve("1700000000_dig1_C001_SAC.sdat").toString();
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file)))
    {
      for (int s = 0; s < SECONDS; s++)
      {
        byte[] packet = new GencPacket(SPS, 0f, 0f, "V").makePacket(
            Arrays.copyOfRange(samples, s * SPS, (s + 1) * SPS));
        out.writeInt(packet.length);
        // The clock byte is 90 for the first second and 100 for every later one.
        out.writeByte(s == 0 ? 90 : 100);
        out.write(packet);
      }
    }
    data = new FileBasedTempDataArray(file, 512, N, true);   // spills to a scratch file
  }

  @Test
  void tempRecordsReadBack()
  {
    for (int i = 0; i < N; i++)
      assertEquals(samples[i], data.get(i), "sample " + i);
    // Sample 99 is the last of the first second (clock 90), and sample 100 is the first of the
    // second one (clock 100).
    assertEquals(90, data.getClock(SPS - 1));
    assertEquals(100, data.getClock(SPS));
  }

  @Test
  void sacHeaderAndSamples() throws Exception
  {
    SACChannelHolder sac = new SACChannelHolder(N, SPS);
    sac.setStationName("ST01".getBytes());
    sac.setNetworkCode("XX".getBytes());
    sac.setChannelName("HNZ".getBytes());
    sac.setTime(START, (short) 250);
    sac.setLatitude(-12345f);
    sac.loadData(data);
    Path file = dir.resolve(SACChannelHolder.makeFileName(START, 0, "ST01".getBytes(), 1,
                                                          "HNZ".getBytes(), false, true));
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file.toFile())))
    {
      sac.writeHeader(out);
      sac.writeSamples(out);
    }
    // The name is START's UTC time followed by station, channel and the sac extension.
    assertEquals("20231114221320.ST01.HNZ.sac", file.getFileName().toString());
    ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file));   // big-endian
    // A 632-byte header (70 floats, 40 ints and 192 characters) followed by 4 bytes per sample:
    // 632 + 12000 = 12632.
    assertEquals(632 + 4 * N, b.capacity());
    // DELTA is 1/100 s at 100 sps.
    assertEquals(0.01f, b.getFloat(0));                  // DELTA
    assertEquals(0f, b.getFloat(5 * 4));                 // B
    // E is the time of the last sample: (3000 - 1) / 100 = 29.99 s.
    assertEquals((N - 1) / 100f, b.getFloat(6 * 4), 1e-4); // E
    assertEquals(-12345f, b.getFloat(31 * 4));           // STLA undefined
    int[] time = { 2023, 318, 22, 13, 20, 250 };         // NZYEAR .. NZMSEC
    // The integer header starts at word 70, right after the 70 floats.
    for (int i = 0; i < time.length; i++)
      assertEquals(time[i], b.getInt((70 + i) * 4));
    assertEquals(6, b.getInt(76 * 4));                   // NVHDR
    assertEquals(N, b.getInt(79 * 4));                   // NPTS
    assertEquals(1, b.getInt(85 * 4));                   // IFTYPE = ITIME
    assertEquals(1, b.getInt(105 * 4));                  // LEVEN
    // The character header starts at byte 440; each 8-byte field is padded with spaces.
    assertEquals("ST01    ", new String(b.array(), 440, 8));  // KSTNM
    assertEquals("HNZ     ", new String(b.array(), 600, 8));  // KCMPNM
    assertEquals("XX      ", new String(b.array(), 608, 8));  // KNETWK
    for (int i = 0; i < N; i++)
      assertEquals((float) samples[i], b.getFloat(632 + 4 * i));
  }

  @Test
  void miniSeedRecordsSteim1AndSteim2() throws Exception
  {
    for (int steim = 1; steim <= 2; steim++)
    {
      // The 9 gives 512-byte records (2^9), as checked at byte 54 of each record.
      MiniSeedChannelHolder mseed = new MiniSeedChannelHolder(N, 9, SPS);
      mseed.setStationName("ST01".getBytes());
      mseed.setNetworkCode("XX".getBytes());
      mseed.setLocationCode("00".getBytes());
      mseed.setChannelName("HNZ".getBytes());
      mseed.loadData(data);
      mseed.setTimeX10(START, 2500);
      // Acts as the sample before the first one, so the first record's first difference is taken
      // against samples[0] - 7; decoding below uses the same bias.
      mseed.setLastValue(samples[0] - 7);
      // Returns the number of 512-byte records written.
      int records = (steim == 1) ? mseed.compress_steim1(false) : mseed.compress_steim2(false);
      FileBasedIntArray words = mseed.getCompressedData();
      // Each record holds 128 big-endian words.
      ByteBuffer b = ByteBuffer.allocate(records * 512);
      for (int i = 0; i < records * 128; i++)
        b.putInt(words.get(i));
      byte[] bytes = b.array();
      int offset = 0;
      for (int r = 0; r < records; r++)
      {
        int base = r * 512;
        // Sequence number in six digits, then quality D and a space.
        assertEquals(String.format("%06dD ", r + 1), new String(bytes, base, 8));
        assertEquals("ST01 00HNZXX", new String(bytes, base + 8, 12));
        // Start time in tenths of a millisecond: START plus 0.25 s plus 100 tenth-ms per sample. A
        // record starting at sample 250 adds 25000.
        long tenthMs = START * 10000L + 2500 + Math.round(offset * 10000.0 / SPS);
        java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT"));
        c.setTimeInMillis(tenthMs / 10);
        assertEquals(c.get(java.util.Calendar.YEAR), b.getShort(base + 20));
        assertEquals(c.get(java.util.Calendar.DAY_OF_YEAR), b.getShort(base + 22));
        assertEquals(c.get(java.util.Calendar.SECOND), bytes[base + 26]);
        // The fraction field holds tenths of a millisecond within the second.
        assertEquals(tenthMs % 10000, b.getShort(base + 28));
        // The number of samples this record carries; the records' counts must add up to N.
        int n = b.getShort(base + 30);
        assertEquals(SPS, b.getShort(base + 32));        // rate factor
        assertEquals(1, b.getShort(base + 34));          // multiplier
        assertEquals(2, bytes[base + 39]);               // blockettes
        assertEquals(64, b.getShort(base + 44));         // data offset
        assertEquals(48, b.getShort(base + 46));         // first blockette
        assertEquals(1000, b.getShort(base + 48));
        assertEquals(steim == 1 ? 10 : 11, bytes[base + 52]);  // encoding
        assertEquals(1, bytes[base + 53]);               // big-endian words
        assertEquals(9, bytes[base + 54]);               // 512-byte records
        assertEquals(1001, b.getShort(base + 56));
        // Records that start in the first second carry its clock value 90.
        assertEquals(offset < SPS ? 90 : 100, bytes[base + 60]);  // timing quality
        int[] expect = Arrays.copyOfRange(samples, offset, offset + n);
        // X0 and Xn sit in words 1 and 2 of the first Steim frame.
        assertEquals(expect[0], b.getInt(base + 64 + 4));       // X0
        assertEquals(expect[n - 1], b.getInt(base + 64 + 8));   // Xn
        byte[] frames = Arrays.copyOfRange(bytes, base + 64, base + 512);
        // The decoder's bias is the sample just before the record, so every record decodes on its
        // own.
        int bias = offset == 0 ? samples[0] - 7 : samples[offset - 1];
        assertArrayEquals(expect, (steim == 1) ? Steim1.decode(frames, n, false, bias)
                                               : Steim2.decode(frames, n, false, bias));
        offset += n;
      }
      assertEquals(N, offset);
      // After compression the holder's last value is the final sample, ready for a following
      // block.
      assertEquals(samples[N - 1], mseed.getLastValue());
      // A new holder is made in each pass, so each one is cleaned up before the next.
      mseed.cleanup();
    }
  }

  /** Style files: defaults, unknown names, widths, several places, a channel's values, a missing file. */
  @Test
  void styleLaysOutHeaderValues() throws Exception
  {
    Path style = dir.resolve("style.cfg");
    Files.write(style, List.of("# a style", "Line1=Name:", "UNKNOWNI=I - -9", "UNKNOWNR=R - -1", "NAME=T L1.7.4",
        "COUNT=I L1.12.3,I2 5", "C#GAIN=R C1.1.6.2"));
    COSMOSDataHolder h = new COSMOSDataHolder();
    // A missing style file returns false, and the error names the file.
    assertFalse(h.loadStyle(dir.resolve("none.cfg").toString()));
    assertTrue(h.error().contains("none.cfg"), h.error());
    assertTrue(h.loadStyle(style.toString()));
    // COUNT starts at the 5 its line gives, while a name that is not in the style falls back to
    // the UNKNOWNI value -9.
    assertEquals(List.of(5, -9), List.of(h.getHeaderInteger("COUNT"), h.getHeaderInteger("OTHER")));
    h.setHeaderString("NAME", "LONGNAME");
    h.setHeaderInteger("COUNT", 42);
    // C#2GAIN sets GAIN for channel 2 of the C# entry.
    h.setHeaderReal("C#2GAIN", 1.5);
    // NAME's eight characters are cut to four in the laid-out line.
    assertEquals("Name: LONG  42", h.textLines("Line", 1, 'L', null)[0]);
    assertEquals(List.of(-9.0, 42.0), List.of(h.block('I', 2)[0], h.block('I', 2)[1]));
    assertEquals("  1.50", h.textLines("Channel", 1, 'C', "2")[0]);
    // Channel 1's GAIN was never set, so it shows the UNKNOWNR value -1 in the same 6.2 layout.
    assertEquals(" -1.00", h.textLines("Channel", 1, 'C', "1")[0], "a channel's unset value");
  }
}
