/*
 * Reads several archive inputs one after another as if they were one. _idx marks the input being
 * read, and _pos counts the entries returned across all of them. Each input is closed as soon as
 * it returns no more entries.
 */
package arc.archive;

import arc.xml.XmlDoc;

import java.util.List;

public class MultiArchiveInput extends ArchiveInput {

    private List<ArchiveInput> _ins;
    private int _idx;
    private long _pos;

    public MultiArchiveInput(List<ArchiveInput> inputs) {
        _ins = inputs;
        _idx = 0;
        _pos = 0;
    }

    @Override
    public String mimeType() {
        if (_ins.isEmpty()) {
            // With no inputs the type falls back to content/unknown; otherwise the first input's
            // type stands for the whole.
            return "content/unknown";
        }
        ArchiveInput ai = _ins.get(0);
        return ai.mimeType();
    }

    @Override
    public String meta() {
        return null;
    }

    @Override
    public XmlDoc.Element metaXml() throws Throwable {
        return null;
    }

    @Override
    public Entry next(boolean loop) throws Throwable {
        // Once every input is used up, later calls return null without touching any input.
        if (_idx >= _ins.size()) {
            return null;
        }
        ArchiveInput ai = _ins.get(_idx);
        // loop is not passed on: each input's no-argument next is used.
        Entry e = ai.next();
        // When the current input is exhausted it is closed and reading moves to the next one. Empty
        // inputs are skipped until an entry is found or no inputs remain.
        while (e == null) {
            ai.close();
            _idx++;
            if (_idx >= _ins.size()) {
                return null;
            }
            ai = _ins.get(_idx);
            e = ai.next();
        }
        _pos++;
        return e;
    }

    @Override
    public long position() throws Throwable {
        return _pos;
    }

    @Override
    public boolean canReset() {
        return false;
    }

    @Override
    public boolean reset() throws Throwable {
        return false;
    }

    @Override
    public void close() throws Throwable {
        // Closes every input in the list, including those already closed when they ran out.
        for (int i = 0; i < _ins.size(); i++) {
            ArchiveInput ai = _ins.get(i);
            ai.close();
        }
    }

}
