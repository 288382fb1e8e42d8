/*
 * A GraphHopper InstructionList that can go through Java serialization by way of a proxy.
 * writeReplace swaps the list for a Saved object holding one SavedInstruction of plain values per
 * instruction. On reading, Saved.readResolve rebuilds each Instruction, puts them in a new
 * InstructionList, and wraps that list in a new MyInstructionList. The Translation given to the
 * constructor is not kept, so deserialized lists carry null.
 */
package com.beldario.appid1467.objects;

import com.graphhopper.util.FinishInstruction;
import com.graphhopper.util.Instruction;
import com.graphhopper.util.InstructionAnnotation;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.PointList;
import com.graphhopper.util.RoundaboutInstruction;
import com.graphhopper.util.Translation;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The route's instructions as the activity keeps them in its saved state. GraphHopper's
 * InstructionList and Instruction are not Serializable, so the list is written as the plain values
 * the navigator reads (sign, street name, distance, time, points, roundabout exit) and built again
 * on reading, without a Translation.
 */
public class MyInstructionList extends InstructionList implements Serializable {

    public MyInstructionList(InstructionList instructions, Translation translation) {
        // The capacity equals the source's size; addAll adds the same Instruction objects without
        // copying them.
        super(instructions.size(), translation);
        addAll(instructions);
    }

    /**
     * Java serialization calls this, so only the Saved proxy is written and the list's own fields
     * never are.
     */
    private Object writeReplace() {
        return new Saved(this);
    }

    private static class Saved implements Serializable {
        private final ArrayList<SavedInstruction> instructions = new ArrayList<>();

        Saved(InstructionList list) {
            for (Instruction instruction : list) {
                instructions.add(new SavedInstruction(instruction));
            }
        }

        private Object readResolve() {
            // The translation is null because none was saved.
            InstructionList list = new InstructionList(instructions.size(), null);
            for (SavedInstruction instruction : instructions) {
                list.add(instruction.toInstruction());
            }
            // Wrapping the list makes the deserialized object a MyInstructionList again, not a
            // bare InstructionList.
            return new MyInstructionList(list, null);
        }
    }

    private static class SavedInstruction implements Serializable {
        private final int sign;
        private final String name;
        private final double distance;
        private final long time;
        private final double[] latitudes;
        private final double[] longitudes;
        /**
         * These are not final because only roundabout instructions set them; every other
         * instruction keeps 0 and false.
         */
        private int exitNumber;
        private boolean exited;

        SavedInstruction(Instruction instruction) {
            sign = instruction.getSign();
            name = instruction.getName();
            distance = instruction.getDistance();
            time = instruction.getTime();
            PointList points = instruction.getPoints();
            // Two parallel arrays hold the points, where index i of each array is the i-th point.
            latitudes = new double[points.size()];
            longitudes = new double[points.size()];
            for (int i = 0; i < points.size(); i++) {
                latitudes[i] = points.getLatitude(i);
                longitudes[i] = points.getLongitude(i);
            }
            if (instruction instanceof RoundaboutInstruction) {
                exitNumber = ((RoundaboutInstruction) instruction).getExitNumber();
                exited = ((RoundaboutInstruction) instruction).isExited();
            }
        }

        Instruction toInstruction() {
            // The false argument builds a 2D list, so the points are restored without elevation.
            PointList points = new PointList(latitudes.length, false);
            for (int i = 0; i < latitudes.length; i++) {
                points.add(latitudes[i], longitudes[i]);
            }
            Instruction instruction;
            // The saved sign chooses the subclass to rebuild: finish, roundabout, or a plain
            // Instruction for every other sign.
            if (sign == Instruction.FINISH) {
                instruction = new FinishInstruction(name, points, 0);
            } else if (sign == Instruction.USE_ROUNDABOUT) {
                // Annotations were not saved, so every rebuilt instruction gets
                // InstructionAnnotation.EMPTY.
                RoundaboutInstruction roundabout = new RoundaboutInstruction(sign, name, InstructionAnnotation.EMPTY, points)
                        .setExitNumber(exitNumber);
                instruction = exited ? roundabout.setExited() : roundabout;
            } else {
                instruction = new Instruction(sign, name, InstructionAnnotation.EMPTY, points);
            }
            // Distance and time are restored after construction because the constructors used here
            // do not take them.
            instruction.setDistance(distance).setTime(time);
            return instruction;
        }
    }
}
