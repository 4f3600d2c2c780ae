import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OtherCarTest {
    // キーを押さなければ、4 台の相手の車がどのステージでも 2 周を走り切り、道から外れたままにならない
    @Test
    void computerCarsFinishEveryStage() {
        for (int stage = 0; stage < 4; ++stage) {
            AppletFrame f = Shiken.hiraku("debug=1", "wait=10");
            Race r = f.race;
            try {
                Shiken.osu(r, '0' + stage);
                Shiken.matsu(() -> r.mode == Race.MODE_GAME, 10000);
                int[] gai = new int[r.otherCar.length];
                long owari = System.currentTimeMillis() + 90000;
                boolean zenbu = false;
                while (!zenbu && System.currentTimeMillis() < owari) {
                    zenbu = true;
                    for (int i = 0; i < r.otherCar.length; ++i) {
                        OtherCar c = r.otherCar[i];
                        zenbu &= c.getFinished();
                        boolean soto = r.course1.getNoOfPos3(c.getNoOfCourse() - 1, c.getPosX(), c.getPosY()) < 0;
                        gai[i] = soto ? gai[i] + 1 : 0;
                        assertTrue(gai[i] < 300, "stage " + stage + " car " + i + " left off the road");
                    }
                    Shiken.nemuru(10);
                }
                System.out.println("stage " + stage + " finished " + zenbu);
                assertTrue(zenbu, "stage " + stage);
            } finally {
                f.close();
            }
        }
    }
}
