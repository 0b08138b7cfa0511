/*
 * GZipUtil compresses and expands byte arrays with GZIP and wraps this in a frame format for Netty
 * buffers. compress(ByteBuf) writes the original size as a 4-byte int followed by the GZIP data,
 * and uncompress(ByteBuf) reads that size back and inflates at most that many bytes. The array
 * methods print errors and return null instead of throwing.
 */
package com.teltetec.sdk.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZipUtil {

    public static byte[] compress(byte[] data) {
        byte[] b = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(bos);
            gzip.write(data);
            gzip.finish();
            gzip.close();
            b = bos.toByteArray();
            bos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return b;
    }

    /**
     * Output is capped at len bytes and also ends at the end of the GZIP stream; for len 3000 the
     * loop reads at most 1024, 1024 and 952 bytes.
     */
    public static byte[] uncompress(byte[] data, int len) {
        byte[] b = null;
        try {
            if (len < 0) {
                throw new IOException("invalid uncompressed length: " + len);
            }
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            GZIPInputStream gzip = new GZIPInputStream(bis);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            // a single read may return fewer bytes than requested
            int n;
            while (bos.size() < len
                    && (n = gzip.read(chunk, 0, Math.min(chunk.length, len - bos.size()))) > 0) {
                bos.write(chunk, 0, n);
            }
            b = bos.toByteArray();
            gzip.close();
            bis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            b = null;
        }
        return b;
    }

    public static ByteBuf compress(ByteBuf buf) {
        // Reading into src moves buf's reader index, so this call consumes the source buffer.
        byte[] src = new byte[buf.readableBytes()];
        buf.readBytes(src);
        int size = src.length;
        byte[] dst = GZipUtil.compress(src);
        // The extra 4 bytes hold the uncompressed size, which is written first.
        ByteBuf dbuf = Unpooled.buffer(dst.length+4);
        dbuf.writeInt(size);
        dbuf.writeBytes(dst);
        return dbuf;
    }

    public static ByteBuf uncompress(ByteBuf buf) {
        // The first int is the size stored by compress(ByteBuf), and it is used as the cap for
        // inflation.
        int ulen = buf.readInt();
        int len = buf.readableBytes();
        byte[] src = new byte[len];
        buf.readBytes(src);
        byte[] dst = GZipUtil.uncompress(src, ulen);
        ByteBuf dbuf = Unpooled.buffer(dst.length);
        dbuf.writeBytes(dst);
        return dbuf;
    }

    /**
     * A manual check that reads a file in the compress(ByteBuf) format and prints the inflated
     * bytes as text.
     */
    public static void main(String[] args) throws IOException {
        File file = new File("/Users/user/tmp/gzipd");
        FileInputStream in = new FileInputStream(file);
        int len  = (int)file.length();
        byte[] bytes = new byte[len];
        ByteBuf buf = Unpooled.buffer(in.read(bytes));
        buf.writeBytes(bytes);
        ByteBuf dst = GZipUtil.uncompress(buf);
        System.out.println(new String(dst.array()));
    }

}
