/*
 * Parses course.dat with StreamTokenizer into per-course arrays, indexed by course number and
 * filled entirely in the constructor. The data is a count, then for each course a quoted name, a
 * point count and a background count, three numbers per point and three per background. A
 * non-number where a number is expected throws IOException. The getters return the stored arrays
 * themselves.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;

// コースデータ (course.dat) を読む
// コース数, コースごとに: "名前" 点の数 背景の数, 点 (x y ナビ), 背景 (種類 x y)
public class CourseData {
    private String[]  name;
    private int[][]   navi;         // 点ごとのカーブの予告 (負: 左, 正: 右, 大きいほど急)
    private int[][][] course;       // 中心線の点 {x, y}
    private int[][]   kindHaikei;   // 背景の種類
    private int[][][] posHaikei;    // 背景の位置 {x, y}

    public CourseData(InputStream in) throws IOException {
        StreamTokenizer st = new StreamTokenizer(new InputStreamReader(in, "UTF-8"));
        // '#' starts a comment that runs to the end of the line.
        st.commentChar('#');
        int suu = yomu(st);
        name = new String[suu];
        navi = new int[suu][];
        course = new int[suu][][];
        kindHaikei = new int[suu][];
        posHaikei = new int[suu][][];
        for (int i = 0; i < suu; ++i) {
            st.nextToken();
            // The name is read from sval, where StreamTokenizer puts the text of a quoted string.
            name[i] = st.sval;
            int suuTen = yomu(st);
            int suuHaikei = yomu(st);
            navi[i] = new int[suuTen];
            course[i] = new int[suuTen][];
            for (int j = 0; j < suuTen; ++j) {
                // x is read before y because Java evaluates array initializer elements left to
                // right.
                course[i][j] = new int[] {yomu(st), yomu(st)};
                navi[i][j] = yomu(st);
            }
            kindHaikei[i] = new int[suuHaikei];
            posHaikei[i] = new int[suuHaikei][];
            for (int j = 0; j < suuHaikei; ++j) {
                kindHaikei[i][j] = yomu(st);
                posHaikei[i][j] = new int[] {yomu(st), yomu(st)};
            }
        }
    }

    private static int yomu(StreamTokenizer st) throws IOException {
        if (st.nextToken() != StreamTokenizer.TT_NUMBER) {
            throw new IOException("course.dat: number expected, " + st);
        }
        // Fractional values are truncated toward zero.
        return (int)st.nval;
    }

    public int getSuuCourse() {
        return name.length;
    }

    public String getName(int i) {
        return name[i];
    }

    public int[] getNavi(int i) {
        return navi[i];
    }

    public int[][] getCourse(int i) {
        return course[i];
    }

    public int[] getKindHaikei(int i) {
        return kindHaikei[i];
    }

    public int[][] getPosHaikei(int i) {
        return posHaikei[i];
    }
}
