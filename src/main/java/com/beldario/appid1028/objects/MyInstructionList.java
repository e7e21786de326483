/*
 * Lets a GraphHopper instruction list go through Java serialization. On writing, writeReplace
 * swaps the list for a Values object of parallel arrays, one slot per instruction. On reading,
 * Values.readResolve rebuilds each instruction from those arrays and wraps the result in a new
 * MyInstructionList, so the reader gets this type back.
 */
package com.beldario.appid1028.objects;

import com.graphhopper.util.FinishInstruction;
import com.graphhopper.util.Instruction;
import com.graphhopper.util.InstructionAnnotation;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.PointList;
import com.graphhopper.util.Translation;

import java.io.Serializable;

/**
 * GraphHopper's instruction list that can be kept in a Bundle. GraphHopper's classes are not
 * serializable, so the list is written as plain values (sign, name, distance, time, points) and
 * built again when read.
 */
public class MyInstructionList extends InstructionList implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Copies the instructions into a list presized to their count; a null source gives an empty
     * list.
     */
    public MyInstructionList(InstructionList instructions, Translation tr) {
        super(instructions == null ? 0 : instructions.size(), tr);
        if (instructions != null) {
            addAll(instructions);
        }
    }

    /**
     * Serialization writes the returned object in place of this one, whose GraphHopper superclass
     * cannot be written itself.
     */
    private Object writeReplace() {
        return new Values(this);
    }

    private static class Values implements Serializable {
        private static final long serialVersionUID = 1L;
        private final int[] signs;
        private final String[] names;
        private final double[] distances;
        private final long[] times;
        private final double[][] lats;
        private final double[][] lons;

        /**
         * The arrays line up by index: instruction i has signs[i] and names[i], and its points are
         * in lats[i] and lons[i]. Three instructions with 5, 2 and 1 points give rows of length 5,
         * 2 and 1.
         */
        Values(InstructionList list) {
            int n = list.size();
            signs = new int[n];
            names = new String[n];
            distances = new double[n];
            times = new long[n];
            lats = new double[n][];
            lons = new double[n][];
            for (int i = 0; i < n; i++) {
                Instruction in = list.get(i);
                PointList points = in.getPoints();
                signs[i] = in.getSign();
                names[i] = in.getName();
                distances[i] = in.getDistance();
                times[i] = in.getTime();
                lats[i] = new double[points.size()];
                lons[i] = new double[points.size()];
                for (int p = 0; p < points.size(); p++) {
                    lats[i][p] = points.getLatitude(p);
                    lons[i][p] = points.getLongitude(p);
                }
            }
        }

        /**
         * Runs after reading. The Translation is not kept, so the rebuilt list gets null, and
         * annotations come back as InstructionAnnotation.EMPTY.
         */
        private Object readResolve() {
            InstructionList list = new InstructionList(signs.length, null);
            for (int i = 0; i < signs.length; i++) {
                PointList points = new PointList(lats[i].length, false);
                for (int p = 0; p < lats[i].length; p++) {
                    points.add(lats[i][p], lons[i][p]);
                }
                // A finish sign is rebuilt as a FinishInstruction so it keeps that class; every
                // other sign becomes a plain Instruction.
                Instruction in = signs[i] == Instruction.FINISH
                        ? new FinishInstruction(names[i], points, 0)
                        : new Instruction(signs[i], names[i], InstructionAnnotation.EMPTY, points);
                in.setDistance(distances[i]).setTime(times[i]);
                list.add(in);
            }
            return new MyInstructionList(list, null);
        }
    }
}
