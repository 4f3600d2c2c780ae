// 車の性能: 車体と、スピード・ハンドリングのレベル
public class CarStatus {
    // 車の種類ごとのレベル（速い車ほど曲がりにくい）
    private static final int[] LEVEL_SPEED    = {3, 4, 5, 6};
    /**
     * Indexed by the same car number as LEVEL_SPEED; numbers outside 0..3 throw on access.
     */
    private static final int[] LEVEL_HANDLING = {6, 5, 4, 3};
    private static final int[] LEVEL_AXCEL    = {5, 5, 4, 4};

    private int no;
    private TotsuTamentai tam;

    public CarStatus(int i, TotsuTamentai[] tamCar) {
        no = i;
        tam = tamCar[i];
    }

    public TotsuTamentai getTamentai() {
        return tam;
    }

    public int getLevelSpeed() {
        return LEVEL_SPEED[no];
    }

    public int getLevelHandling() {
        return LEVEL_HANDLING[no];
    }

    // 最高速度（1 フレームの移動量）
    public double getMaxSpeed() {
        // Levels 3 to 6 give a top speed of 5.5 to 7 per frame.
        return 4.0 + LEVEL_SPEED[no] * 0.5;
    }

    // 1 フレームの加速
    public double getAxcel() {
        return LEVEL_AXCEL[no] * 0.02;
    }

    // ハンドルの上限（ラジアン, OtherCar.BASE_HANDLE の 10 度以下）
    public double getMaxHandle() {
        // Handling level 6 gives 10 degrees and level 3 gives 7 degrees, converted to radians.
        return (4.0 + LEVEL_HANDLING[no]) / 180.0 * Math.PI;
    }
}
