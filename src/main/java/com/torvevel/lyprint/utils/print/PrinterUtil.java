/*
 * Turns an Android bitmap into a stream of 1-bit printer commands, wraps commands into
 * length-stamped, CRC-checked packets, builds small control commands and decodes printer status
 * and device-info replies. Image data flows through bitmap2RGBA, then mergeRowsTask in 10-row
 * batches at 8 pixels per byte, then converCommandTask in 24-row chunks that emit bitmap,
 * horizontal-skip and paper-feed commands, and finally packet. Each of the two image stages has a
 * blocking variant and an Rx variant; the Rx variant runs one Observable per batch and reorders
 * the results by starting row before moving on. Command prefixes are hex strings from
 * PrintConstants.Comand decoded by hexToBytes, and the two static arrays are read-only tables
 * shared by every call.
 */
package com.torvevel.lyprint.utils.print;

import android.graphics.Bitmap;

import com.blankj.utilcode.util.ArrayUtils;
import com.blankj.utilcode.util.LogUtils;
import com.core.http.ResponseSubscriber;
import com.core.rxjava.RxSchedulersHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PrinterUtil {

    /**
     * Each entry has bit 7 set plus one other bit. parseResponse clears bit 7 of the mask byte, so
     * each entry is selected by its lower bit alone. This array order is also the order of the
     * length bytes and data fields in a device-info reply.
     */
    static final int[] ALL_DEVICEINFO_TYPE = {
            129,
            130,
            132,
            136,
            144,
            160,
            192,

    };
    /**
     * Single-bit masks from most to least significant bit, indexed by pixel position within a
     * packed byte; read by the row packer, the band transposer and the device-info decoder.
     */
    static int[] shifts = new int[]{0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01};

    /**
     * Blocking path: packs the image 10 rows at a time, turns the packed rows into commands in
     * 24-row chunks, then packets them with page-prepare commands around the whole job. An empty
     * bitmap yields an empty list.
     */
    public static List<byte[]> printPic(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        byte[] rgba = bitmap2RGBA(bitmap);
        if (w == 0 || h == 0 || rgba.length == 0) return new ArrayList<>();
        // Bytes per packed row, rounded up: a 100-pixel-wide image gives 12 + 1 = 13 bytes.
        final int newW = w / 8 + (w % 8 > 0 ? 1 : 0);
        int rgbaRowBytes = w * 4;
        int endRow;
        int multiple = 10;
        // Only the data field is used here; the -1 index plays no part in ordering.
        RowData newData = new RowData(-1, new byte[]{});
        for (int i = 0; i < h; i = endRow) {
            endRow = i + multiple;
            if (endRow > h) endRow = h;
            newData.data = ArrayUtils.add(newData.data, mergeRowsTask(rgba, shifts, i, endRow, rgbaRowBytes).getData());

        }
        List<byte[]> printComands = converToCommands(newData.data, newW, h);
        return packet(printComands, true);
    }

    /**
     * Rx variant of the method above: one task per 10-row batch, with results collected until
     * every batch has reported. The converter's Rx variant then runs, and its result is packeted
     * without page-prepare commands. For an empty bitmap it returns without calling either
     * callback method.
     */
    public static void printPic(Bitmap bitmap, final ResponseSubscriber<List<byte[]>> callback) {
        int w = bitmap.getWidth();
        final int h = bitmap.getHeight();
        final byte[] rgba = bitmap2RGBA(bitmap);
        if (w == 0 || h == 0 || rgba.length == 0) return;
        final int newW = w / 8 + (w % 8 > 0 ? 1 : 0);
        int rgbaRowBytes = w * 4;
        int endRow;
        int multiple = 10;
        List<Observable<RowData>> taskList = new ArrayList<>();
        for (int i = 0; i < h; i = endRow) {
            endRow = i + multiple;
            if (endRow > h) endRow = h;
            int finalI = i;
            int finalEndRow = endRow;
            // Each task packs only its own rows and reports them under its starting row, so tasks
            // may finish in any order.
            Observable<RowData> observable = Observable.create((ObservableOnSubscribe<RowData>) emitter -> {
                emitter.onNext(mergeRowsTask(rgba, shifts, finalI, finalEndRow, rgbaRowBytes));
                emitter.onComplete();
            }).compose(RxSchedulersHelper.io_main());
            taskList.add(observable);
        }
        // Keyed by starting row, and the concurrent map accepts results from several tasks.
        // Completion is detected by the count reaching the number of tasks, which works because
        // the stepping loop gives every batch a distinct starting row.
        Map<Integer, byte[]> taskResult = new ConcurrentHashMap<>();
        final RowData newData = new RowData(-1, new byte[]{});
        ResponseSubscriber<RowData> subscriber = new ResponseSubscriber<RowData>() {
            @Override
            public void onSuccess(RowData t) {
                taskResult.put(t.index, t.data);
                if (taskResult.size() == taskList.size()) {
                    Set<Integer> sets = taskResult.keySet();
                    int[] startIndexes = new int[sets.size()];
                    int index = 0;
                    for (Integer startIndex : sets) {
                        startIndexes[index++] = startIndex;
                    }
                    // Sorting the starting rows restores top-to-bottom order before concatenating;
                    // keys arriving as 20, 0, 10 are joined as 0, 10, 20.
                    Arrays.sort(startIndexes);
                    for (int i = 0; i < startIndexes.length; i++) {
                        int key = startIndexes[i];
                        newData.data = ArrayUtils.add(newData.data, taskResult.get(key));
                    }

                    converToCommands(newData.data, newW, h, new ResponseSubscriber<List<byte[]>>() {
                        @Override
                        public void onSuccess(List<byte[]> t) {
                            callback.onSuccess(packet(t));
                        }

                        @Override
                        public void onFail(int code, String msg) {

                        }
                    });
                }
            }

            @Override
            public void onFail(int code, String msg) {
                callback.onFail(code, msg);
            }
        };

        // The same subscriber instance receives every batch, which is why results are gathered in
        // the shared map.
        for (Observable<RowData> observable : taskList) {
            observable.subscribe(subscriber);
        }

    }


    /**
     * Blocking conversion: packed rows are processed 24 at a time, so each chunk holds up to three
     * 8-row bands, and the chunk command lists are concatenated in order.
     */
    public static List<byte[]> converToCommands(byte[] rawData, int newW, int h) {
        List<byte[]> data = new ArrayList<>();
        int endRow;
        int multiple = 24;
        for (int i = 0; i < h; i = endRow) {
            endRow = i + multiple;
            if (endRow > h) endRow = h;
            data.addAll(converCommandTask(rawData, newW, i, endRow).comands);
        }
        return data;
    }

    /**
     * Rx variant: one task per 24-row chunk. Results are keyed by starting row and joined in
     * ascending row order once every chunk has reported, then handed to callback.onSuccess.
     */
    public static void converToCommands(byte[] rawData, int newW, int h, final ResponseSubscriber<List<byte[]>> callback) {
        int endRow;
        int multiple = 24;
        List<Observable<RowData>> taskList = new ArrayList<>();
        for (int i = 0; i < h; i = endRow) {
            endRow = i + multiple;
            if (endRow > h) endRow = h;
            int finalI = i;
            int finalEndRow = endRow;
            Observable<RowData> observable = Observable.create((ObservableOnSubscribe<RowData>) emitter -> {
                emitter.onNext(converCommandTask(rawData, newW, finalI, finalEndRow));
                emitter.onComplete();
            }).compose(RxSchedulersHelper.io_main());
            taskList.add(observable);
        }
        Map<Integer, List<byte[]>> taskResult = new ConcurrentHashMap<>();
        ResponseSubscriber<RowData> subscriber = new ResponseSubscriber<RowData>() {
            @Override
            public void onSuccess(RowData t) {
                taskResult.put(t.index, t.comands);
                if (taskResult.size() == taskList.size()) {
                    Set<Integer> sets = taskResult.keySet();
                    int[] startIndexes = new int[sets.size()];
                    int index = 0;
                    for (Integer startIndex : sets) {
                        startIndexes[index++] = startIndex;
                    }
                    Arrays.sort(startIndexes);
                    List<byte[]> data = new ArrayList<>();
                    for (int i = 0; i < startIndexes.length; i++) {
                        int key = startIndexes[i];
                        data.addAll(taskResult.get(key));
                    }
                    callback.onSuccess(data);
                }
            }

            @Override
            public void onFail(int code, String msg) {
            }
        };

        for (Observable<RowData> observable : taskList) {
            observable.subscribe(subscriber);
        }
    }

    /**
     * Turns packed rows startRow to endRow (W bytes each, one bit per dot) into commands. Groups
     * of 8 rows become a vertical band, and rows left over when fewer than 8 remain in the chunk
     * are sent one row at a time. Fully blank bands only add to a pending feed count, which is
     * emitted as a paper feed before the next printed band or at the end.
     */
    public static RowData converCommandTask(byte[] data, int W, int startRow, int endRow) {
        List<byte[]> printComands = new ArrayList<>();
        int totalBlankCount = 0;
        // Holds the height in dots of the band just built: 8 for a vertical band, 1 for a single
        // row.
        int multiple = 1;
        for (int row = startRow; row < endRow; ) {
            byte[] bitmap = new byte[]{};
            int startCol = row * W;
            int endCol = startCol + W;
            boolean hasMultiple = false;
            int rows = 1;
            int cols = 1;
            boolean isBlankLine = true;
            // Vertical mode needs all 8 rows inside this chunk. A 30-row image's last chunk (rows
            // 24 to 29) has only 6 rows, so each of them takes the single-row branch.
            if ((row + 8) <= endRow) {
                multiple = 8;
                // Transposes the band. For each packed byte column and each of its 8 pixel bits k,
                // it builds one byte whose bit j is that pixel in row row+j, so the band yields W
                // * 8 bytes, one per dot column.
                for (int col = startCol; col < endCol; col++) {
                    for (int k = 0; k < multiple; k++) {
                        byte b = 0;
                        int curCol = col;
                        for (int j = 0; j < 8; j++) {
                            int value = UnsignedUtils.getUnsignedByte(data[curCol]) & shifts[k];
                            if (value != 0) b |= shifts[j];
                            // Steps by W to the same byte in the next packed row.
                            curCol += W;
                        }
                        if (isBlankLine && UnsignedUtils.getUnsignedByte(b) != 0)
                            isBlankLine = false;
                        bitmap = ArrayUtils.add(bitmap, b);
                    }
                }
                // In vertical mode each output byte is one dot column, so a zero byte is one blank
                // dot wide (rows = 1).
                cols = W * multiple;
                rows = 1;
                hasMultiple = true;
            } else {
                for (int col = startCol; col < endCol; col++) {
                    if (isBlankLine && UnsignedUtils.getUnsignedByte(data[col]) != 0)
                        isBlankLine = false;
                    bitmap = ArrayUtils.add(bitmap, data[col]);
                }
                // In single-row mode each byte spans 8 dots horizontally, so a zero byte counts as
                // 8 blank dots.
                cols = W;
                rows = 8;
                multiple = 1;
            }
            row += multiple;
            if (isBlankLine) {
                totalBlankCount += multiple;
            } else {
                byte[] printBitmap = new byte[]{};

                int blankCount = 0;
                // Pending blank rows are fed before this band so that it prints at the right
                // height.
                if (totalBlankCount > 0) {
                    printComands.add(jump(totalBlankCount));
                    totalBlankCount = 0;
                }
                // Runs of zero bytes are measured in dots. A run under 10 dots is put back into
                // the bitmap as zeros when the next ink byte arrives. At 10 dots or more, the
                // bitmap built so far is flushed and a relative horizontal move of blankCount dots
                // replaces the gap. In vertical mode, 5,0,0,0,7 stays one bitmap, while 5 followed
                // by 12 zeros and then 7 becomes bitmap [5], move 12, bitmap [7]. Trailing zeros
                // are never sent.
                for (int k = 0; k < cols; k++) {
                    byte v = bitmap[k];
                    if (UnsignedUtils.getUnsignedByte(v) == 0) {
                        blankCount += rows;
                        // The printBitmap length check makes the flush happen once per run, at the
                        // point the run reaches 10 dots.
                        if (printBitmap.length > 0 && blankCount >= 10) {
                            // Mode byte 34 marks vertical 8-dot data and 35 marks single-row data.
                            printComands.add(appendBitmap(printBitmap, (byte) (hasMultiple ? 34 : 35)));

                            printBitmap = new byte[]{};
                        }

                    } else {
                        if (blankCount > 0 && blankCount < 10) {
                            // Dividing by rows turns dots back into a byte count; one zero byte in
                            // single-row mode is 8 dots and restores 1 byte.
                            for (int m = 0; m < blankCount / rows; m++) {
                                printBitmap = ArrayUtils.add(printBitmap, (byte) 0);
                            }
                            blankCount = 0;
                        } else if (blankCount >= 10) {
                            printComands.add(setRelativeHorizontalPosition(blankCount));
                            blankCount = 0;
                        }
                        printBitmap = ArrayUtils.add(printBitmap, v);
                    }
                }
                if (printBitmap.length > 0) {
                    printComands.add(appendBitmap(printBitmap, (byte) (hasMultiple ? 34 : 35)));
                }
                // totalBlankCount was reset above, so this feeds the paper by the height of the
                // band just printed: 8 dots or 1.
                printComands.add(jump(totalBlankCount + multiple));
                totalBlankCount = 0;
            }
        }
        // Blank rows at the end of the chunk are fed here so the next chunk starts at the right
        // height.
        if (totalBlankCount > 0) {
            printComands.add(jump(totalBlankCount));
            totalBlankCount = 0;
        }
        // The starting row is the key the Rx converter sorts by.
        return new RowData(startRow, printComands);
    }

    /**
     * Appends the distance as a 16-bit little-endian value, keeping only the low 16 bits: 300 dots
     * gives 0x2C, 0x01.
     */
    private static byte[] setRelativeHorizontalPosition(int startCol) {

        return ArrayUtils.add(hexToBytes(PrintConstants.Comand.SetRelativeHorizontalPosition), new byte[]{(byte) startCol, (byte) (startCol >> 8)});
    }

    /**
     * Splits bitmap data into blocks of at most 1023 bytes, wraps each block as its own bitmap
     * command and joins them into one byte array: 2500 bytes gives blocks of 1023, 1023 and 454.
     */
    private static byte[] appendBitmap(byte[] data, byte m) {
        int size = 1023;
        byte[] comands = new byte[]{};
        int fullBlock = data.length / size;
        int rest = data.length % size;
        for (int i = 0; i < fullBlock; i++) {
            byte[] block = ArrayUtils.subArray(data, i * size, i * size + size);
            byte[] comand = chooseBitmapMode(m, size, block);
            comands = ArrayUtils.add(comands, comand);
        }
        if (rest > 0) {
            byte[] block = ArrayUtils.subArray(data, fullBlock * size, data.length);
            byte[] comand = chooseBitmapMode(m, rest, block);
            comands = ArrayUtils.add(comands, comand);
        }
        return comands;
    }

    /**
     * Builds the prefix, the mode byte, a 16-bit little-endian length and then the data itself.
     * size must equal block.length for the length field to describe the payload.
     */
    public static byte[] chooseBitmapMode(byte m, int size, byte[] block) {
        byte[] comand = hexToBytes(PrintConstants.Comand.ChooseBitmapMode);
        comand = ArrayUtils.add(comand, ArrayUtils.newByteArray(m, (byte) (size & 0xff), (byte) ((size >> 8) & 0xff)));
        comand = ArrayUtils.add(comand, block);
        return comand;
    }

    /**
     * Feeds the paper in steps of at most 255 dots, because each feed command carries one byte:
     * 600 gives 255, 255, 90, and 0 gives an empty array.
     */
    private static byte[] jump(int rows) {
        int fullCount = rows / 255;
        int rest = rows % 255;
        byte[] bytes = new byte[]{};
        for (int i = 0; i < fullCount; i++) {
            bytes = ArrayUtils.add(bytes, printAndMovePaper((byte) 0xff));
        }
        int value = UnsignedUtils.getUnsignedByte((byte) rest);
        if (value > 0) {
            bytes = ArrayUtils.add(bytes, printAndMovePaper((byte) value));
        }
        return bytes;
    }

    /**
     * One feed command: the PrintAndMovePaper prefix followed by the distance byte.
     */
    private static byte[] printAndMovePaper(byte m) {
        byte[] bytes = hexToBytes(PrintConstants.Comand.PrintAndMovePaper);
        bytes = ArrayUtils.add(bytes, m);
        return bytes;
    }

    private static void saveFile(byte[] data, String s) {
    }

    /**
     * Copies the pixel buffer and rotates every 4-byte group by one position, so output bytes 0,
     * 1, 2, 3 take input bytes 1, 2, 3, 0. Every 4 bytes are treated as one pixel, so any trailing
     * bytes beyond a multiple of 4 stay zero. The result has the bitmap's getByteCount length. The
     * LogUtils calls only log the config and sizes.
     */
    public static byte[] bitmap2RGBA(Bitmap bitmap) {
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        LogUtils.e("", bitmap.getConfig());
        byte[] pixels = buffer.array();
        byte[] newData = new byte[pixels.length];
        int numbers = pixels.length / 4;
        LogUtils.e("", bitmap.getWidth(), bitmap.getHeight());
        LogUtils.e("", pixels.length);
        for (int i = 0; i < numbers; i++) {
            int index = i * 4;
            int red = pixels[index + 1] & 0xFF;
            int blue = pixels[index + 2] & 0xFF;
            int green = pixels[index + 3] & 0xFF;
            int alpha = pixels[index] & 0xFF;
            newData[index] = (byte) (red & 0xff);
            newData[index + 1] = (byte) (blue & 0xff);
            newData[index + 2] = (byte) (green & 0xff);
            newData[index + 3] = (byte) (alpha & 0xff);
        }
        return newData;
    }

    /**
     * Packs rows startRow to endRow of 4-byte-per-pixel data into 1-bit pixels, 8 per byte, most
     * significant bit first, testing only the first byte of each pixel against 0xFF. Each row
     * gives ceil(width/8) bytes, so packed rows line up at newW bytes each as the converter
     * expects.
     */
    public static RowData mergeRowsTask(byte[] rawData, int[] shifts, int startRow, int endRow, int rowBytes) {
        byte[] newData = new byte[]{};
        int row = startRow;
        while (row < endRow) {
            int startCol = row * rowBytes;
            int offset = 0;
            boolean end = false;
            // Packs 8 consecutive pixels of the row into one byte, one bit per non-white pixel
            while (!end) {
                int b = 0;
                // Becomes false once any pixel goes into the byte. A partly filled last byte is
                // still kept with its unused low bits zero, while a byte started exactly at the
                // row's end is dropped. With width 12 (48 row bytes), the second byte takes 4
                // pixels and stops, giving 2 bytes per row.
                boolean isZeroByte = true;
                for (int j = 0; j < 8; j++) {
                    if (offset < rowBytes) {
                        if (rawData[startCol + offset] != (byte) 0xff) b |= shifts[j];
                        // A step of 4 moves to the first byte of the next pixel.
                        offset += 4;
                        isZeroByte = false;
                    } else {
                        end = true;
                        break;
                    }
                }
                if (!isZeroByte) {
                    newData = ArrayUtils.add(newData, (byte) b);
                }
            }
            row++;
        }
        return new RowData(startRow, newData);
    }

    /**
     * true appends 00 and false appends 01 to the PagePrepare prefix; packet puts true before a
     * job and false after it.
     */
    public static byte[] pagePrepare(boolean status) {
        return hexToBytes(PrintConstants.Comand.PagePrepare + (status ? "00" : "01"));
    }

    /**
     * A single command, returned as a one-item list without packeting.
     */
    public static List<byte[]> canclePrint() {
        byte[] comands = hexToBytes(PrintConstants.Comand.CanclePrint);
        List<byte[]> list = new ArrayList<>();
        list.add(comands);
        return list;
    }

    /**
     * The prefix plus the query byte, returned as a one-item list without packeting.
     */
    public static List<byte[]> queryPrinterRealTime(byte value) {
        byte[] comands = hexToBytes(PrintConstants.Comand.PrinterRealTimeStatus);
        List<byte[]> list = new ArrayList<>();
        list.add(ArrayUtils.add(comands, value));
        return list;
    }

    public static List<byte[]> queryPrinterInfo(byte value) {
        byte[] comands = hexToBytes(PrintConstants.Comand.QueryPrinterInfo);
        List<byte[]> list = new ArrayList<>();
        list.add(ArrayUtils.add(comands, value));
        return list;
    }

    /**
     * minutes is cast to one byte, so only its low 8 bits are sent; the command is packeted.
     */
    public static List<byte[]> setCloseTime(int minutes) {
        byte[] comands = hexToBytes(PrintConstants.Comand.CloseTime);
        List<byte[]> list = new ArrayList<>();
        list.add(ArrayUtils.add(comands, (byte) minutes));
        return packet(list);
    }

    /**
     * density is cast to one byte, and needPacket chooses between a packeted list and the bare
     * command.
     */
    public static List<byte[]> setFontDensity(int density, boolean needPacket) {
        byte[] comands = hexToBytes(PrintConstants.Comand.SetupFontDensity);
        List<byte[]> list = new ArrayList<>();
        list.add(ArrayUtils.add(comands, (byte) density));
        return needPacket ? packet(list) : list;
    }

    /**
     * Splits firmware into chunks of up to 9999 bytes and appends to each the 4-byte CRC of that
     * chunk from its third byte on. 25000 bytes gives chunks of 9999, 9999 and 5002, each plus 4
     * CRC bytes; an empty array gives an empty list.
     */
    public static List<byte[]> upgradeFirmware(byte[] bytes) {
        List<byte[]> list = new ArrayList<>();
        int maxSize = 10000;
        int fullBlock = bytes.length / (maxSize - 1) + (bytes.length % (maxSize - 1) > 0 ? 1 : 0);
        int index = 0;
        for (int i = 0; i < bytes.length; ) {
            int start = i;
            int end = Math.min(start + maxSize - 1, bytes.length);
            int size = end - start;
            byte[] buffer = new byte[]{};
            buffer = ArrayUtils.add(buffer, ArrayUtils.subArray(bytes, start, end));
            buffer = ArrayUtils.add(buffer, crc32(buffer, 2));
            i = end;
            list.add(buffer);
            index++;
        }
        return list;
    }

    public static List<byte[]> packet(List<byte[]> data) {
        return packet(data, false);
    }

    /**
     * Packs commands into packets kept under 10000 bytes before the CRC. The first packet starts
     * with the first command's own bytes, whose first 7 serve as the header, and each later packet
     * starts with a copy of those 7 bytes. Bytes 4 and 5 get the packet length before the CRC,
     * little-endian; byte 2 gets the packet count; the CRC of bytes 2 onward is appended last.
     * With addPageCommands the caller's list is changed in place, so it must be mutable.
     */
    public static List<byte[]> packet(List<byte[]> data, boolean addPageCommands) {
        if (addPageCommands) {
            data.add(0, pagePrepare(true));
            data.add(pagePrepare(false));
        }
        List<byte[]> newData = new ArrayList<>();
        int i = 0;
        int maxSize = 10000;
        byte[] element = new byte[]{};
        int size = 0;
        int index = 0;
        // A command is appended only if it keeps the packet under maxSize. Otherwise the packet is
        // closed and the same command is retried in a fresh one, since i is not advanced.
        while (i < data.size()) {
            byte[] value = data.get(i);
            int lastSize = size;
            if (element.length == 0) {
                // 后续包以首包的 7 字节指令头开头，各自写入包数、长度与校验
                element = newData.isEmpty() ? new byte[]{} : Arrays.copyOf(newData.get(0), 7);
                // index counts the packets started, which equals the number of packets produced.
                index++;
                // Length counting restarts at the header size, 0 for the first packet and 7 for
                // later ones, so the length field always equals the packet's byte count.
                lastSize = element.length;
            }
            if (value.length + lastSize < maxSize) {
                lastSize += value.length;
                element = ArrayUtils.add(element, value);
                i++;
            } else {
                element[4] = (byte) (lastSize & 0xff);
                element[5] = (byte) ((lastSize >> 8) & 0xff);
                lastSize = 0;
                newData.add(element);
                element = new byte[]{};
            }
            size = lastSize;
        }
        if (element.length > 0) {
            element[4] = (byte) (size & 0xff);
            element[5] = (byte) ((size >> 8) & 0xff);
            newData.add(element);
        }
        // The count is known only once every packet exists, so the count and the CRC that covers
        // it are added in this final pass; counts above 255 keep only the low byte.
        for (int j = 0; j < newData.size(); j++) {
            byte[] elmnt = newData.get(j);
            elmnt[2] = (byte) index;
            elmnt = ArrayUtils.add(elmnt, crc32(elmnt, 2));
            newData.set(j, elmnt);
        }
        return newData;
    }

    /**
     * Table-driven CRC over data from startIndex to the end, using PrintConstants.CRC32_TABLE with
     * four table steps per input byte. After the reverse, it returns the low 32 bits of crc as 4
     * bytes, most significant first.
     */
    public static byte[] crc32(byte[] data, int startIndex) {
        // The int literal is -1, so crc starts with all 64 bits set. Bits above 31 never reach the
        // output, because shifts only move bits upward and the table index reads bits 24 to 31.
        long crc = 0xFFFFFFFF;
        int end = data.length - startIndex;
        for (int i = 0; i < end; i++) {
            int idx = startIndex + i;
            crc ^= (long) (data[idx] & 0xFF);
            for (int bit = 0; bit < 4; bit++) {
                crc = (crc << 8) ^ PrintConstants.CRC32_TABLE[(int) ((crc >> 24) & 0xFF)];
            }
        }
        byte[] newData = new byte[]{};
        for (int m = 0; m < 4; m++) {
            byte b = (byte) (crc & 0xff);
            crc >>= 8;
            newData = ArrayUtils.add(newData, b);
        }
        ArrayUtils.reverse(newData);
        return newData;
    }

    /**
     * Decodes two hex digits per byte, and an odd-length string gets a leading 0: ABC gives 0x0A,
     * 0xBC. Non-hex characters make Integer.parseInt throw NumberFormatException.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) hex = "0" + hex;
        int len = hex.length() / 2;
        byte[] newBytes = new byte[len];
        for (int i = 0; i < len; i++) {
            newBytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return newBytes;
    }


    /**
     * Decodes a printer reply by its shape: a frame starting with 0xA5, a single status byte, a
     * 4-byte status or a 0x5F device-info frame. byteLenth only affects single bytes that match
     * the 0x12 pattern. A reply matching none of these returns a PackageResponse with its fields
     * as constructed.
     */
    public static PackageResponse parseResponse(byte[] expect, int byteLenth) {
        PackageResponse response = new PackageResponse();
        if (expect[0] == (byte) 0xA5) {
            int length = UnsignedUtils.getUnsignedByte(expect[1]);
            byte status = expect[2];
            LogUtils.e("" + length);
            int value = 0;
            // Status bits 1, 2 and 7 map to code bits 0, 1 and 2, so status 0x86 gives code 7. The
            // length byte is only logged.
            if ((status & 2) != 0) {
                LogUtils.e("");
                value |= 1;
            }
            if ((status & 4) != 0) {
                LogUtils.e("");
                value |= 2;
            }
            if ((status & 0x80) != 0) {
                value |= 4;
                LogUtils.e("打印机是否需要重传：true");
            }
            response.type = 0;
            response.code = value;
            response.value = status;
        } else if (expect.length == 1) {
            int code = 0;
            // Both top bits set marks an error byte. If any of its low 6 bits is set it goes to
            // parseError with type 4; otherwise the result is type 192 with code 0.
            if ((expect[0] & 0xC0) == 0xC0) {
                int error = expect[0] & 0x3F;
                if (error != 0) {
                    return parseError(expect[0], 4);
                } else {
                    response.type = 192;
                    response.code = 0;
                }
            } else if ((expect[0] & 0x93) == 0x12) {
                response.type = 8;
                if (byteLenth == 2) {
                    if ((expect[0] & (1 << 6)) != 0) code |= 64;
                    if ((expect[0] & (1 << 5)) != 0) code |= 0x10;
                    if ((expect[0] & (1 << 3)) != 0) {
                        code |= 0x20;
                        LogUtils.e("接收到完整数据包，缺纸了");
                    }
                    if ((expect[0] & (1 << 2)) != 0) code |= 8;
                } else if (byteLenth == 3) {
                    // 0x6C tests bits 6, 5, 3 and 2; value keeps the byte as a signed decimal
                    // string.
                    if ((expect[0] & 0x6C) != 0) {
                        response.value = expect[0] + "";
                        code |= 128;
                    }
                } else if (byteLenth == 4) {
                    if ((expect[0] & 0x6C) != 0) code |= 32;
                }
                response.code = code;
            }
        } else if (expect.length == 4 && (expect[0] & 0x93) == 0x10) {
            response.type = 2;
            int code = 0;
            if ((expect[0] & 0x20) != 0) {
                code |= 8;
                LogUtils.e("接收到完整数据包，开盖了");
            }
            if ((expect[1] & 0x0f) != 0) {
                LogUtils.e("");
                code |= 0x80;
            }
            if ((expect[2] & 0x0c) != 0) {
                code |= 0x20;
                LogUtils.e("接收到完整数据包，缺纸了");
            }
            if ((expect[3] & 0x01) != 0) {
                LogUtils.e("接收到完整数据包，没电");
                code |= 0x40;
            }
            if ((expect[3] & 0x20) != 0) {
                code |= 0x10;
                LogUtils.e("接收到完整数据包，过热");
            }
            response.code = code;
        } else if (expect[0] == 0x5F) {
            int status = expect[1];
            status &= 0x7F;
            int[] types = new int[]{};
            for (int deviceInfoType : ALL_DEVICEINFO_TYPE) {
                if ((status & deviceInfoType) != 0) {
                    types = ArrayUtils.add(types, deviceInfoType);
                }
            }
            response.code = 0;
            if (types.length != 0) {
                byte[] validByte = ArrayUtils.subArray(expect, 2, 2 + types.length);
                DeviceInfo info = new DeviceInfo();
                info.mask = expect[1];
                int start = 2 + types.length;
                int end;
                for (int i = 0; i < validByte.length; i++) {
                    int valdEmunType = types[i];
                    end = start + UnsignedUtils.getUnsignedByte(validByte[i]);
                    byte[] dataBytes = ArrayUtils.subArray(expect, start, end);
                    if (valdEmunType == 129) {
                        // Brand and model are split at the first zero byte; with no zero byte,
                        // neither field is set.
                        int index = ArrayUtils.indexOf(dataBytes, (byte) 0);
                        if (index > -1) {
                            byte[] band = ArrayUtils.subArray(dataBytes, 0, index);
                            byte[] model = ArrayUtils.subArray(dataBytes, index + 1, dataBytes.length);
                            try {
                                info.brand = new String(band, "ascii");
                                info.type = new String(model, "ascii");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (valdEmunType == 130) {
                        try {
                            // deviceId is the uppercase hex text of every byte but the last.
                            info.deviceId = new String(toHex(dataBytes, dataBytes.length - 1), "ASCII");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else if (valdEmunType == 132) {
                        info.battery = UnsignedUtils.getUnsignedByte(dataBytes[0]);
                        info.chargeStatus = UnsignedUtils.getUnsignedByte(dataBytes[1]);
                    } else if (valdEmunType == 136) {
                        // false reads the bytes in reverse. For 8 bytes, the first 8 hex digits
                        // come from bytes 7 to 4 and the next 8 from bytes 3 to 0, and each value
                        // is scaled by 0.001.
                        String milesItems = bytesToHex(dataBytes, false);
                        if (milesItems.length() >= 8) {
                            LogUtils.e("printMiles", milesItems.substring(0, 8));
                            info.printMiles = Integer.parseInt(milesItems.substring(0, 8), 16) * 0.001d;
                        }
                        if (milesItems.length() >= 16) {
                            LogUtils.e("totalMiles", milesItems.substring(8, 16));
                            info.totalMiles = Integer.parseInt(milesItems.substring(8, 16), 16) * 0.001d;
                        }
                    } else if (valdEmunType == 144) {
                        // Any nonzero byte means the temperature is not normal.
                        info.temperatureIsNormal = (dataBytes[0] == 0);
                    } else if (valdEmunType == 160) {
                        try {
                            info.hardVersion = new String(toHex(dataBytes, dataBytes.length), "ASCII");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (valdEmunType == 192) {
                        // density keeps the signed byte value.
                        info.density = dataBytes[0];
                    }
                    // Each field starts where the previous one ended.
                    start = end;
                }
                response.value = info;
            }
        }
        return response;
    }

    /**
     * Maps error bits 3, 2, 1 and 0 to codes 64, 0x10, 0x20 and 8 under the given type, so 0xC5
     * gives 0x10 | 8 = 0x18.
     */
    public static PackageResponse parseError(byte selected, int type) {
        PackageResponse response = new PackageResponse();
        int code = 0;
        if ((selected & (1 << 3)) != 0) code |= 64;
        if ((selected & (1 << 2)) != 0) code |= 0x10;
        if ((selected & (1 << 1)) != 0) code |= 0x20;
        if ((selected & (1)) != 0) code |= 8;
        response.type = type;
        response.code = code;
        return response;
    }

    /**
     * Writes each of the first size bytes as two uppercase ASCII hex digits, high nibble first:
     * 0x3F gives '3', 'F'.
     */
    private static byte[] toHex(byte[] data, int size) {
        byte[] newData = new byte[]{};
        for (int i = 0; i < size; i++) {
            byte t = data[i];
            long v = UnsignedUtils.getUnsignedInt((t >> 4) & 0xf);
            newData = ArrayUtils.add(newData, (byte) (int) (v >= 0 && v <= 9 ? v + 48 : v - 10 + 65));
            v = UnsignedUtils.getUnsignedInt((t & 0xf));
            newData = ArrayUtils.add(newData, (byte) (int) (v >= 0 && v <= 9 ? v + 48 : v - 10 + 65));
        }
        return newData;
    }

    /**
     * Produces lowercase, zero-padded hex. isReset true keeps the byte order and false reverses
     * it, so {0x01, 0xAB} gives 01ab or ab01.
     */
    public static String bytesToHex(byte[] bytes, boolean isReset) {
        StringBuffer hex = new StringBuffer();
        if (isReset) {
            for (int i = 0; i < bytes.length; i++) {
                int digital = bytes[i] & 0xff;
                String hexstring = Integer.toHexString(digital);
                if (hexstring.length() < 2) {
                    hex.append(0);
                }
                hex.append(hexstring);
            }
        } else {
            for (int i = bytes.length - 1; i >= 0; i--) {
                int digital = bytes[i] & 0xff;
                String hexstring = Integer.toHexString(digital);
                if (hexstring.length() < 2) {
                    hex.append(0);
                }
                hex.append(hexstring);
            }
        }

        return hex.toString();
    }
}
