/*
 * Draws a convex polyhedron; once back faces are dropped, its visible faces never overlap, so
 * sorting is skipped.
 */
import java.io.IOException;
import java.io.InputStream;

// 凸多面体: 裏向きの面を省くだけで正しく描けるので並べない
public class TotsuTamentai extends Tamentai {

    public TotsuTamentai(InputStream in, GradColor[] gcol) throws IOException {
        super(in, gcol);
    }

    protected void narabu(double[][] mieru) {
    }
}
