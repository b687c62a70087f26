/*
 * Parses "/Key value" text into a Hashtable in the constructor, mapping each key, slash included,
 * to its trimmed value. A state machine walks the characters: 0 waits for a key, 1 reads a key
 * that began at '/', 2 reads a value until a line break or the next '/'.
 */
package com.cytania.reader.eps;

import java.util.Hashtable;

class DictionaryParser {
    private int state;
    TextSequence source;
    Hashtable entries = new Hashtable();

    public DictionaryParser(ByteText source) {
        this.source = source;
        parse();
    }

    private void parse() {
        int currentWordStart = 0;
        int outerIndex = 0;
        TextSequence lastKey = null;

        // A value still open when the text ends is not stored.
        while (outerIndex < source.length()) {

            char lastTested = source.charAt(outerIndex);

            switch (lastTested) {

                // A space ends the key only in state 1; spaces in state 0 or inside a value are
                // kept, so values may contain spaces.
                case 32:
                    if (state == 1) {
                        lastKey = source.subSequence(currentWordStart, outerIndex);
                        setState(2);
                        currentWordStart = (outerIndex + 1);
                    }

                    break;
                case 10:
                case 13:
                    if (state == 2) {
                        // key value pair finished
                        TextSequence word = source.subSequence(currentWordStart, outerIndex);
                        word = StringUtil.trim(word);
                        entries.put(lastKey, word);
                        setState(0);
                        currentWordStart = outerIndex + 1;
                    }
                    break;

                // In state 1 a '/' is part of the key; in state 0 it starts one; in state 2 it
                // ends the value and starts the next key.
                case 47:
                    label0:
                    {
                        if (state == 0) {
                            // key detected
                            setState(1);
                            currentWordStart = outerIndex;
                        }

                        if (state != 2)
                            break label0;

                        // Cuts one character short to drop the separator before the next key; "/A
                        // 1 /B 2\n" stores /A to 1 at the second '/', then /B to 2 at the line
                        // break.
                        TextSequence word = source.subSequence(currentWordStart, outerIndex - 1);
                        word = StringUtil.trim(word);
                        entries.put(lastKey, word);
                        setState(1);
                        currentWordStart = outerIndex;
                    }
                    break;
            }
            outerIndex++;
        }
    }

    private void setState(int i) {
        state = i;
    }
}
