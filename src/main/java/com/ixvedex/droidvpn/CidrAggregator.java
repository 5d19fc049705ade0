/*
 * Merges CIDR ranges, each marked selected or unselected, into a list of selected blocks to route.
 * Ranges go into a sorted set through addRange or addBlock. reduce copies them into a priority
 * queue ordered by start address, smallest block first, and walks it pairwise: a nested block with
 * the same mark is absorbed, while one with the other mark makes the outer block split in halves
 * so it can be carved out. getAggregated keeps the selected results, and before KitKat adds back
 * some original selected blocks.
 */
package com.ixvedex.droidvpn;

import android.os.Build;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.TreeSet;
import java.util.Vector;

public class CidrAggregator {

    /**
     * Input blocks in compareTo order; two blocks with equal masked start and prefix cannot both
     * be stored.
     */
    TreeSet<CidrBlock> blocks = new TreeSet<>();

    /**
     * Copies the blocks whose mark equals selected into a new Vector in sorted order; the stored
     * set itself is left unchanged.
     */
    public Collection<CidrBlock> getBlocks(boolean selected) {
        Vector<CidrBlock> selectedBlocks = new Vector<>();
        for (CidrBlock block : blocks) {
            if (block.selected == selected) {
                selectedBlocks.add(block);
            }
        }
        return selectedBlocks;
    }

    public void clear() {
        blocks.clear();
    }

    /**
     * Adds the range whole; if a block with the same start and prefix already exists, TreeSet
     * keeps the earlier one and its mark.
     */
    void addBlock(Cidr range, boolean selected) {
        blocks.add(new CidrBlock(range, selected));
    }

    // Walks the blocks in order, splitting overlapping blocks whose selection differs
    TreeSet<CidrBlock> reduce() {
        // reduce works on a copy, so blocks keeps the caller's input and can be reduced again;
        // halves split off during the walk are pushed back into this queue.
        PriorityQueue<CidrBlock> state = new PriorityQueue<>(blocks);
        TreeSet<CidrBlock> output = new TreeSet<>();

        CidrBlock curr = state.poll();
        if (curr == null) {
            return output;
        }

        while (curr != null) {
            CidrBlock next = state.poll();
            // CIDR blocks either nest or do not overlap, and every remaining block starts at or
            // after next, so once curr ends before next starts curr is final; the last block is
            // written when the queue runs empty.
            if (next == null || curr.getEnd().compareTo(next.getStart()) == -1) {
                output.add(curr);
            } else if (!curr.getStart().equals(next.getStart()) || curr.prefix < next.prefix) {
                if (curr.selected == next.selected) {
                    // Same mark: next is already covered by curr, so it is dropped and curr meets
                    // the following block.
                    continue;
                }
                CidrBlock[] split = curr.split();
                if (split[1].prefix != next.prefix) {
                    state.add(split[1]);
                }
                state.add(next);
                curr = split[0];
                continue;
            } else if (curr.selected != next.selected) {
                CidrBlock[] split = next.split();
                if (!state.contains(split[1])) {
                    state.add(split[1]);
                }
                if (!split[0].getEnd().equals(curr.getEnd()) && !state.contains(split[0])) {
                    state.add(split[0]);
                }
                continue;
            }
            // With equal starts and the same mark curr lies inside next and is dropped; after a
            // disjoint pair next becomes the block to test.
            curr = next;
        }

        return output;
    }

    public void addRange(Cidr range, boolean selected) {
        CidrBlock block = new CidrBlock(range, selected);
        for (CidrBlock bl : block.split()) {
            blocks.add(bl);
        }
    }

    /**
     * Returns only the selected blocks of reduce(), in order.
     */
    Collection<CidrBlock> getAggregated() {
        TreeSet<CidrBlock> reduced = reduce();
        Vector<CidrBlock> output = new Vector<>();
        for (CidrBlock block : reduced) {
            if (block.selected) {
                output.add(block);
            }
        }
        // Before KitKat, selected input blocks that reduce split or absorbed are considered again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            for (CidrBlock block : blocks) {
                if (!block.selected) {
                    continue;
                }
                if (reduced.contains(block)) {
                    continue;
                }
                boolean found = false;
                for (CidrBlock rdBlock : reduced) {
                    // An original block is left out if it contains any unselected reduced piece,
                    // since adding it would route those excluded addresses.
                    if (!rdBlock.selected && block.covers(rdBlock)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    output.add(block);
                }
            }
        }
        return output;
    }

    /**
     * One block as start value, prefix length and selected mark, in 32-bit or 128-bit space
     * depending on ipv4. Ordering and equality look only at masked start and prefix, never at the
     * mark.
     */
    static class CidrBlock implements Comparable<CidrBlock> {

        private BigInteger start;
        public int prefix;
        private boolean selected;
        private boolean ipv4;

        /**
         * Masked start and end, computed on first use and never reset, so start and prefix must
         * not change once getStart or getEnd has run.
         */
        private BigInteger cachedStart;
        private BigInteger cachedEnd;

        public CidrBlock(Cidr range, boolean selected) {
            this.selected = selected;
            // This constructor always builds an IPv4 block.
            start = BigInteger.valueOf(range.toLong());
            prefix = range.prefixLength;
            ipv4 = true;
        }

        CidrBlock(BigInteger start, int prefix, boolean selected, boolean ipv4) {
            this.start = start;
            this.prefix = prefix;
            this.selected = selected;
            this.ipv4 = ipv4;
        }

        private BigInteger applyMask(boolean set) {
            BigInteger out = start;
            int count = ipv4 ? 32 - prefix : 128 - prefix;
            for (int i = 0; i < count; ++i) {
                if (set) {
                    out = out.setBit(i);
                } else {
                    out = out.clearBit(i);
                }
            }
            return out;
        }

        @Override
        public int compareTo(CidrBlock that) {
            int startDiff = this.getStart().compareTo(that.getStart());
            if (startDiff != 0) {
                return startDiff;
            }
            if (this.prefix > that.prefix) {
                return -1;
            }
            if (that.prefix == this.prefix) {
                return 0;
            }
            return 1;
        }

        public BigInteger getStart() {
            if (cachedStart == null) {
                cachedStart = applyMask(false);
            }
            return cachedStart;
        }

        String formatIpv4() {
            // Prints the unmasked start as four bytes by shifting and % 256, e.g. 0x0A010203 gives
            // 10.1.2.3.
            long ipv4 = start.longValue();
            return String.format(
                    Locale.US,
                    "%d.%d.%d.%d",
                    (ipv4 >> 24) % 256,
                    (ipv4 >> 16) % 256,
                    (ipv4 >> 8) % 256,
                    (ipv4) % 256);
        }

        /**
         * Inclusive test: true when this block starts at or before that one and ends at or after
         * it, so a block covers itself.
         */
        public boolean covers(CidrBlock that) {
            BigInteger thisStart = this.getStart();
            BigInteger thisEnd = this.getEnd();
            BigInteger thatStart = that.getStart();
            BigInteger thatEnd = that.getEnd();
            boolean startWithin =
                    (thisStart.compareTo(thatStart) != 1);
            boolean endWithin = thisEnd.compareTo(thatEnd) != -1;
            return startWithin && endWithin;
        }

        /**
         * Builds the text from the lowest 16-bit group upward, stopping once no higher bits
         * remain. Zero groups before the first non-zero one are skipped and shown as a trailing
         * ::, a zero start gives ::. For 2001:db8:: six zero groups are skipped, then db8 becomes
         * db8:: and 2001 gives 2001:db8::.
         */
        String formatIpv6() {

            String ret = null;
            boolean noCompress = true;
            BigInteger rem = start;
            while (rem.compareTo(BigInteger.ZERO) == 1) {
                long blk = rem.mod(BigInteger.valueOf(0x10000)).longValue();
                if (ret != null || blk != 0) {
                    if (ret == null && !noCompress) {
                        ret = ":";
                    }
                    if (noCompress) {
                        ret = String.format(Locale.US, "%x", blk, ret);
                    } else {
                        ret = String.format(Locale.US, "%x:%s", blk, ret);
                    }
                }
                rem = rem.shiftRight(16);
                noCompress = false;
            }

            if (ret == null) {
                ret = "::";
            }

            return ret;
        }

        public BigInteger getEnd() {
            if (cachedEnd == null) {
                cachedEnd = applyMask(true);
            }
            return cachedEnd;
        }

        public CidrBlock[] split() {
            CidrBlock firstHalf = new CidrBlock(getStart(), prefix + 1, selected, ipv4);
            CidrBlock secondHalf =
                    new CidrBlock(
                            firstHalf.getEnd().add(BigInteger.ONE),
                            prefix + 1,
                            selected,
                            ipv4);

            CidrBlock[] out = new CidrBlock[2];
            out[0] = firstHalf;
            out[1] = secondHalf;

            return out;
        }

        /**
         * Agrees with compareTo, ignoring the mark; PriorityQueue.contains in reduce depends on
         * this.
         */
        @Override
        public boolean equals(Object other) {
            if (!(other instanceof CidrBlock)) {
                return super.equals(other);
            }
            CidrBlock b = (CidrBlock) other;
            return this.prefix == b.prefix && b.getStart().equals(this.getStart());
        }

        @Override
        public String toString() {
            if (ipv4) {
                return String.format(Locale.US, "%s/%d", formatIpv4(), prefix);
            } else {
                return String.format(Locale.US, "%s/%d", formatIpv6(), prefix);
            }
        }
    }
}
