/*
 * Small working replacement of the StarDict reader library (com.googlecode.toolkits.stardict),
 * written for this project: the library is not served anywhere. It reads StarDict 2.4.2
 * dictionaries: <base>.ifo, <base>.idx, <base>.dict or <base>.dict.dz (dictzip, read whole
 * through gunzip) and the optional <base>.syn. Member names are the ones the app's code calls.
 * Two extra .ifo keys carry the language pair: sourcelang= and targetlang=.
 */
package com.googlecode.toolkits.stardict;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class StarDict {

    /** Field types whose data is UTF-8 text. */
    private static final String TEXT_TYPES = "mtxhgkwy";

    public String sourceLanguage;
    public String targetLanguage;
    public int priorityOffset;
    protected String id;
    protected String bookName;
    protected int wordCount;

    private String basePath;
    private String sameTypeSequence;
    private boolean offsets64;

    private List<String> words;
    private List<String> lowerWords;
    private long[] offsets;
    private int[] sizes;
    private Map<String, Integer> exactIndex;
    private Map<String, Integer> lowerIndex;
    private Map<String, List<Integer>> synonyms;
    private RandomAccessFile dictFile;
    private byte[] dictData;

    public StarDict(String basePath) {
        this.basePath = basePath;
        id = new File(basePath).getName();
        bookName = id;
        try {
            readIfo(new File(basePath + ".ifo"));
        } catch (IOException | RuntimeException e) {
            // No usable .ifo: the fields keep their defaults.
        }
    }

    protected StarDict() {
    }

    private void readIfo(File file) throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String header = reader.readLine();
            if (header == null
                    || !header.replace("\uFEFF", "").trim().equals("StarDict's dict ifo file")) {
                return;
            }
            String line;
            while ((line = reader.readLine()) != null) {
                int eq = line.indexOf('=');
                if (eq <= 0) {
                    continue;
                }
                String key = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                if (key.equals("bookname")) {
                    bookName = value;
                } else if (key.equals("wordcount")) {
                    wordCount = Integer.parseInt(value);
                } else if (key.equals("sourcelang")) {
                    sourceLanguage = value;
                } else if (key.equals("targetlang")) {
                    targetLanguage = value;
                } else if (key.equals("sametypesequence")) {
                    sameTypeSequence = value;
                } else if (key.equals("idxoffsetbits")) {
                    offsets64 = value.equals("64");
                }
            }
        } finally {
            reader.close();
        }
    }

    public String getId() {
        return id;
    }

    public synchronized boolean isLoaded() {
        return words != null;
    }

    public synchronized void load() {
        if (words != null || basePath == null) {
            return;
        }
        try {
            readFiles();
        } catch (IOException | RuntimeException e) {
            unload();
        }
    }

    private void readFiles() throws IOException {
        List<String> ws = new ArrayList<>();
        List<Long> offs = new ArrayList<>();
        List<Integer> szs = new ArrayList<>();
        DataInputStream in = new DataInputStream(new BufferedInputStream(
                new FileInputStream(basePath + ".idx")));
        try {
            String word;
            while ((word = readWord(in)) != null) {
                offs.add(offsets64 ? in.readLong() : in.readInt() & 0xFFFFFFFFL);
                szs.add(in.readInt());
                ws.add(word);
            }
        } finally {
            in.close();
        }

        Map<String, List<Integer>> syns = new HashMap<>();
        File synFile = new File(basePath + ".syn");
        if (synFile.exists()) {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(synFile)));
            try {
                String syn;
                while ((syn = readWord(in)) != null) {
                    int target = in.readInt();
                    if (target < 0 || target >= ws.size()) {
                        continue;
                    }
                    String key = syn.toLowerCase(Locale.ROOT);
                    List<Integer> targets = syns.get(key);
                    if (targets == null) {
                        targets = new ArrayList<>();
                        syns.put(key, targets);
                    }
                    if (!targets.contains(target)) {
                        targets.add(target);
                    }
                }
            } finally {
                in.close();
            }
        }

        File dz = new File(basePath + ".dict.dz");
        File plain = new File(basePath + ".dict");
        if (plain.exists()) {
            dictFile = new RandomAccessFile(plain, "r");
        } else {
            InputStream gz = new GZIPInputStream(new FileInputStream(dz));
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = gz.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                dictData = out.toByteArray();
            } finally {
                gz.close();
            }
        }

        offsets = new long[ws.size()];
        sizes = new int[ws.size()];
        lowerWords = new ArrayList<>(ws.size());
        exactIndex = new HashMap<>();
        lowerIndex = new HashMap<>();
        for (int i = 0; i < ws.size(); i++) {
            offsets[i] = offs.get(i);
            sizes[i] = szs.get(i);
            String lower = ws.get(i).toLowerCase(Locale.ROOT);
            lowerWords.add(lower);
            if (!exactIndex.containsKey(ws.get(i))) {
                exactIndex.put(ws.get(i), i);
            }
            if (!lowerIndex.containsKey(lower)) {
                lowerIndex.put(lower, i);
            }
        }
        synonyms = syns;
        words = ws;
    }

    /** Reads a '\0'-terminated UTF-8 string; null at the end of the stream. */
    private static String readWord(DataInputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b = in.read();
        if (b < 0) {
            return null;
        }
        while (b != 0) {
            if (b < 0) {
                throw new EOFException();
            }
            bytes.write(b);
            b = in.read();
        }
        return bytes.toString("UTF-8");
    }

    public synchronized void unload() {
        words = null;
        lowerWords = null;
        offsets = null;
        sizes = null;
        exactIndex = null;
        lowerIndex = null;
        synonyms = null;
        dictData = null;
        if (dictFile != null) {
            try {
                dictFile.close();
            } catch (IOException e) {
                // Nothing left to release.
            }
            dictFile = null;
        }
    }

    public synchronized List<String> getWords(String prefix, int max) {
        List<String> result = new ArrayList<>();
        if (words == null || prefix == null) {
            return result;
        }
        String lower = prefix.toLowerCase(Locale.ROOT);
        for (int i = 0; i < lowerWords.size() && result.size() < max; i++) {
            if (lowerWords.get(i).startsWith(lower)) {
                result.add(words.get(i));
            }
        }
        return result;
    }

    public synchronized int indexOf(String word) {
        if (words == null || word == null) {
            return -1;
        }
        Integer index = exactIndex.get(word);
        if (index == null) {
            index = lowerIndex.get(word.toLowerCase(Locale.ROOT));
        }
        return index == null ? -1 : index;
    }

    public synchronized String getExplanation(String word) {
        int index = indexOf(word);
        if (index < 0) {
            return null;
        }
        try {
            return readText(readBlock(index));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public synchronized List<String> getSynonymTargets(String word) {
        List<String> result = new ArrayList<>();
        if (words == null || word == null) {
            return result;
        }
        List<Integer> targets = synonyms.get(word.toLowerCase(Locale.ROOT));
        if (targets != null) {
            for (int target : targets) {
                result.add(words.get(target));
            }
        }
        return result;
    }

    private byte[] readBlock(int index) throws IOException {
        byte[] block = new byte[sizes[index]];
        if (dictData != null) {
            System.arraycopy(dictData, (int) offsets[index], block, 0, block.length);
        } else {
            dictFile.seek(offsets[index]);
            dictFile.readFully(block);
        }
        return block;
    }

    /**
     * The first text field of an entry. With sametypesequence the types are given and the last
     * field runs to the end of the block; without it each field starts with its type char.
     * Lower-case types end with '\0', upper-case ones start with a 32-bit big-endian size.
     */
    private String readText(byte[] block) throws IOException {
        String types = sameTypeSequence != null && sameTypeSequence.length() > 0
                ? sameTypeSequence : null;
        int pos = 0;
        for (int field = 0; pos < block.length; field++) {
            char type;
            if (types != null) {
                if (field >= types.length()) {
                    break;
                }
                type = types.charAt(field);
            } else {
                type = (char) (block[pos++] & 0xFF);
            }
            boolean last = types != null && field == types.length() - 1;
            int start;
            int end;
            if (Character.isLowerCase(type)) {
                start = pos;
                end = pos;
                while (end < block.length && (last || block[end] != 0)) {
                    end++;
                }
                pos = end + 1;
            } else {
                if (last) {
                    start = pos;
                    end = block.length;
                } else {
                    int size = ((block[pos] & 0xFF) << 24) | ((block[pos + 1] & 0xFF) << 16)
                            | ((block[pos + 2] & 0xFF) << 8) | (block[pos + 3] & 0xFF);
                    start = pos + 4;
                    end = start + size;
                }
                pos = end;
            }
            if (TEXT_TYPES.indexOf(type) >= 0) {
                return new String(block, start, end - start, "UTF-8");
            }
        }
        return null;
    }
}
