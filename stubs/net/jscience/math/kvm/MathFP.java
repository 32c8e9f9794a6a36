// Stand-in for the KVM fixed-point maths library, which no registry serves: only the four members
// that TerminatorBoard calls, on 16.16 fixed-point ints.
package net.jscience.math.kvm;

public class MathFP {

    private static final int FRACTION_BITS = 16;

    public static int toFP(int i) {
        return i << FRACTION_BITS;
    }

    public static int toInt(int fp) {
        return fp >> FRACTION_BITS;
    }

    public static int mul(int a, int b) {
        return (int) (((long) a * b) >> FRACTION_BITS);
    }

    public static int div(int a, int b) {
        return (int) (((long) a << FRACTION_BITS) / b);
    }
}
