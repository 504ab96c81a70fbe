package com.mirafen.formula;

import com.mirafen.core.CellValue;

/**
 * Complex numbers as text ("3+4i", "-2.5j", "i", "7"). parse puts the real part, the imaginary
 * part and the suffix flag (1 for i, 2 for j) into row 0 of the scratch cell's array; format writes
 * such a row back as text.
 */
final class ComplexNumbers {
    private ComplexNumbers() {
    }

    static boolean parse(EvalContext context, CellValue value, Cell scratch) {
        if (!value.isText() || value.text == null) {
            return false;
        }
        String s = value.text.toString().trim();
        if (s.isEmpty()) {
            return false;
        }
        double real = 0;
        double imag = 0;
        int flag = 0;
        char last = s.charAt(s.length() - 1);
        try {
            if (last == 'i' || last == 'j') {
                flag = last == 'i' ? 1 : 2;
                String body = s.substring(0, s.length() - 1);
                // the imaginary part starts at the last sign that is not part of an exponent
                int split = -1;
                for (int k = body.length() - 1; k > 0; k--) {
                    char c = body.charAt(k);
                    if ((c == '+' || c == '-') && body.charAt(k - 1) != 'e' && body.charAt(k - 1) != 'E') {
                        split = k;
                        break;
                    }
                }
                String imagText = split < 0 ? body : body.substring(split);
                if (split > 0) {
                    real = Double.parseDouble(body.substring(0, split));
                }
                imag = imagText.isEmpty() || imagText.equals("+") ? 1 : imagText.equals("-") ? -1 : Double.parseDouble(imagText);
            } else {
                real = Double.parseDouble(s);
            }
        } catch (NumberFormatException e) {
            return false;
        }
        CellValue[] row = scratch.createArray(1, 3).row(0);
        row[0].setNumber(real);
        row[1].setNumber(imag);
        row[2].setNumber(flag);
        return true;
    }

    /** Writes real, imaginary part and suffix flag from row 0 of source's array into target. */
    static void format(Cell target, Cell source, EvalContext context) {
        CellValue[] row = source.getGrid().row(0);
        double real = row[0].number;
        double imag = row[1].number;
        char suffix = ((int) row[2].number & 2) != 0 ? 'j' : 'i';
        StringBuilder sb = new StringBuilder();
        if (imag == 0) {
            sb.append(number(real));
        } else {
            if (real != 0) {
                sb.append(number(real));
                if (imag > 0) {
                    sb.append('+');
                }
            }
            if (imag == -1) {
                sb.append('-');
            } else if (imag != 1) {
                sb.append(number(imag));
            }
            sb.append(suffix);
        }
        target.setString(sb.toString());
    }

    static String number(double d) {
        return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
    }
}
