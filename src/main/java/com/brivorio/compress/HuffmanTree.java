/*
 * Builds Huffman codes and lengths for symbols from an array of weights by repeatedly merging the
 * two lightest groups. mergedTo tracks which group each symbol belongs to; each merge pushes one
 * more bit onto every member's code, so codes grow from the leaf upward and are read most
 * significant bit first. init may reuse its arrays, so arrays returned by getCodes and getLengths
 * are overwritten by a later init with the same symbol count.
 */
package com.brivorio.compress;

public class HuffmanTree {
    
    private int symbolCount;
    private int[] weights;
    private int[] originalWeights;
    private int[] codes;
    private int[] lengths;

    private int[] mergedTo;
    
    public HuffmanTree() {
        
    }
    
    public HuffmanTree(int[] weight) {
        init(weight);
    }
    
    public void init(int[] weight) {
        boolean sameSize = false;
        symbolCount = weight.length;
        if(weights != null && weights.length == symbolCount) {
            sameSize = true;
        }
        if(sameSize) {
            System.arraycopy(weight, 0, weights, 0, symbolCount);
            System.arraycopy(weight, 0, originalWeights, 0, symbolCount);
            for(int j = 0; j < symbolCount; j++) {
                codes[j] = 0;
                lengths[j] = 0;
                mergedTo[j] = j;
            }
        } else {
            symbolCount = weight.length;
            weights = new int[symbolCount];
            originalWeights = new int[symbolCount];
            System.arraycopy(weight, 0, weights, 0, symbolCount);
            System.arraycopy(weight, 0, originalWeights, 0, symbolCount);

            mergedTo = new int[symbolCount];
            codes = new int[symbolCount];
            lengths = new int[symbolCount];
            for(int j = 0; j < symbolCount; j++) {
                mergedTo[j] = j;
            }
        }
        buildHuffman();
    }
    
    public int[] getCodes() {
        return codes;
    }
    
    public int[] getLengths() {
        return lengths;
    }
    
    private void buildHuffman() {
        int min0, min1;
        for(;;) {
            min0 = -1;
            int minW0 = Integer.MAX_VALUE;
            min1 = -1;
            int minW1 = Integer.MAX_VALUE;
            for(int j = 0; j < symbolCount; j++) {
                int currentWeight = weights[j];
                // Keeps the two lightest weights by replacing whichever current pick is heavier;
                // merged slots hold Integer.MAX_VALUE and are never picked.
                if(currentWeight < minW0 || currentWeight < minW1) {
                    if(minW0 > minW1) {
                        min0 = j;
                        minW0 = currentWeight;
                    } else {
                        min1 = j;
                        minW1 = currentWeight;
                    }
                }
            }
            // Fewer than two groups left means the tree is done; a single symbol keeps length 0.
            if(min0 == -1 || min1 == -1) {
                break;
            } else {
                // Group min0 gets bit 0 and group min1 gets bit 1 at position lengths[i]. Example
                // {1,1,2}: symbols 1 and 0 merge first, then with symbol 2, giving codes 11, 10
                // and 0 for symbols 0, 1 and 2.
                for(int i = 0; i < symbolCount; i++) {
                    if(mergedTo[i] == min0) {
                        lengths[i]++;
                    } else if(mergedTo[i] == min1) {
                        codes[i] |= 1 << lengths[i]++;
                        mergedTo[i] = min0;
                    }
                }
                weights[min0] += weights[min1];
                weights[min1] = Integer.MAX_VALUE;
            }
        }
    }
    
    private void printCode(int symbol) {
        int bit = lengths[symbol];
        bit--;
        for(; bit >= 0; bit--) {
            System.out.print((codes[symbol] >> bit) & 1);
        }
        System.out.println();
    }
    
    public void printCodeTable() {
        System.out.println("Tag Code Table");
        int last = originalWeights.length - 1;
        while(last >= 0 && originalWeights[last] <= 0) last--;
        int total = 0;
        int bits = 0;
        for(int j = 0; j <= last; j++) {
            System.out.print(j + " : w=" + originalWeights[j] + " : ");
            printCode(j);
            total += originalWeights[j];
            bits += originalWeights[j] * lengths[j];
        }
        System.out.println("Total: " + total + " Bits/symbol=" + ((float)bits/total));
    }

}
