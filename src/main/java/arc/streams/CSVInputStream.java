/*
 * Reads delimited text records from a UTF-8 stream, one record per nextLine call, and returns each
 * as a list of fields. Quoted fields may hold the separator, doubled quotes and line breaks. In
 * that case tokenize keeps reading physical lines and joins them with a newline. Empty fields, and
 * blank ones when trimming is on, come back as null. The separator, quote character and trimming
 * can be changed between records, and skipLines and countLines consume lines without parsing them.
 */
package arc.streams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * A Java CSV reader.
 */
public class CSVInputStream {
    public static final Character DEFAULT_SEPARATOR = ',';
    public static final Character NEW_LINE_CHARACTER = '\n';

    public CSVInputStream(InputStream is) throws Throwable {
        _br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
    }

    public void setTrimWhiteSpace(boolean trim) {
        _trimWhiteSpace = trim;
    }
    public void setColumnSeparator(char separator) {
        _separator = separator;
    }
    public char quoteCharacter() {
        return _quoteChar;
    }
    public void setQuoteCharacter(char quote) {
        _quoteChar = quote;
    }
    public void skipLines(long nb) throws Throwable {
        for (long i = 0; i < nb; i++) {
            _br.readLine();
        }
    }
    /**
     * Warning: This uses up all the lines remaining in the inupt stream.
     * It really should only be used is determing the number of lines present
     * immediate after the stream has been opened.
     */
    public long countLines() throws Throwable {
        long nb = 0;
        while (_br.readLine() != null) {
            ++nb;
        }
        return nb;
    }

    public List<String> nextLine() throws Throwable {
        return tokenize(_br);
    }
    /**
     * Returns null when the reader is already at end. A quoted field still open when the input
     * ends also yields null, dropping the partial record.
     */
    private List<String> tokenize(BufferedReader r) throws Throwable {
        List<String> tokens = new ArrayList<String>();
        StringBuffer tok = new StringBuffer();
        boolean inQuotes = false;
        boolean skipNextComma = false;
        boolean reading = true;

        while (reading) {
            String line = r.readLine();
            if (line == null) {
                return null;
            }
            for (int i = 0; i < line.length(); i++) {
                char ch = line.charAt(i);
                if (ch == _separator) {
                    if (inQuotes) {
                        tok.append(ch);
                    } else if (skipNextComma) {
                        skipNextComma = false;
                    } else if (tok.length() == 0) {
                        // Empty entries are added as null
                        tokens.add(null);
                    } else {
                        tokens.add(trimmedToken(tok.toString()));
                        tok.setLength(0);
                    }
                } else if (ch == _quoteChar) {
                    if (inQuotes) {
                        Character next = charIfExists(line, i + 1);
                        // A quote at the very end of the line closes the field and emits it at
                        // once, so the final check after the loop finds tok empty and adds
                        // nothing.
                        if (next == null) {
                            inQuotes = false;
                            tokens.add(trimmedToken(tok.toString()));
                            tok.setLength(0);
                        } else if (next == _quoteChar) {
                            ++i;
                            tok.append(_quoteChar);
                        } else if (next == _separator) {
                            inQuotes = false;
                            if (tok.length() == 0) {
                                // Empty entries are added as null
                                tokens.add(null);
                            } else {
                                tokens.add(trimmedToken(tok.toString()));
                                tok.setLength(0);
                            }
                            skipNextComma = true;
                        } else {
                            // Any other character after a closing quote, as in "ab"c, is rejected.
                            throw new Exception("Illegal character sequence: \"" + next);
                        }
                    } else {
                        inQuotes = true;
                    }
                } else {
                    tok.append(ch);
                }
            }
            if (!inQuotes) {
                break;
            }
            if (inQuotes) {
                tok.append(_newLineCharacter);
            }
        }
        // A trailing unquoted field is added here. A line ending in the separator adds no final
        // entry, so "a," gives just [a], while "a,," gives [a, null].
        if (tok.length() > 0) {
            tokens.add(trimmedToken(tok.toString()));
        }
        return tokens;
    }
    private String trimmedToken(String tok) {
        if (_trimWhiteSpace) {
            tok = tok.trim();
        }
        // Empty text, or whitespace-only text when trimming is on, is returned as null.
        if (tok.length() == 0) {
            return null;
        } else {
            return tok;
        }
    }
    private Character charIfExists(String s, int idx) {
        if (idx >= s.length()) {
            return null;
        }
        return s.charAt(idx);
    }
    public void close() throws IOException {
        if (_br != null) {
            _br.close();
            // Nulling the reader makes a repeated close do nothing.
            _br = null;
        }
    }

    private BufferedReader  _br;
    private boolean         _trimWhiteSpace = false;
    private char            _separator = DEFAULT_SEPARATOR;
    private char            _quoteChar = '"';
    private char            _newLineCharacter = NEW_LINE_CHARACTER;
};
