/*
 * For each of the four stages, starts a game with debug=1 and wait=10, presses no driving keys,
 * and polls the computer cars about every 10 ms for up to 90 s. It records the order and poll
 * number at which each car finishes, fails if a car stays off the road for 300 polls in a row, and
 * then checks laps and ranks.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class OtherCarTest {
    // キーを押さなければ、4 台の相手の車がどのステージでも 2 周を走り切り、道から外れたままにならない。
    // 順位はゴールした順
    @Test
    void computerCarsFinishEveryStage() {
        for (int stage = 0; stage < 4; ++stage) {
            AppletFrame f = Shiken.hiraku("debug=1", "wait=10");
            Race r = f.race;
            try {
                Shiken.osu(r, '0' + stage);
                Shiken.matsu(() -> r.mode == Race.MODE_GAME, 10000);
                // gai counts consecutive off-road polls per car and drops to 0 as soon as the car
                // is found on a segment.
                int[] gai = new int[r.otherCar.length];
                List<OtherCar> goal = new ArrayList<>();
                List<Integer> tick = new ArrayList<>();
                long owari = System.currentTimeMillis() + 90000;
                for (int t = 0; goal.size() < r.otherCar.length && System.currentTimeMillis() < owari; ++t) {
                    for (int i = 0; i < r.otherCar.length; ++i) {
                        OtherCar c = r.otherCar[i];
                        if (c.getFinished() && !goal.contains(c)) {
                            goal.add(c);
                            tick.add(t);
                        }
                        // Starting one segment behind the car's index lets a car still on that
                        // earlier segment count as on the road.
                        boolean soto = r.course1.getNoOfPos3(c.getNoOfCourse() - 1, c.getPosX(), c.getPosY()) < 0;
                        gai[i] = soto ? gai[i] + 1 : 0;
                        assertTrue(gai[i] < 300, "stage " + stage + " car " + i + " left off the road");
                    }
                    Shiken.nemuru(10);
                }
                assertEquals(r.otherCar.length, goal.size(), "stage " + stage);
                List<Integer> rank = new ArrayList<>();
                for (int j = 0; j < goal.size(); ++j) {
                    assertEquals(Race.SUU_TIME, goal.get(j).getSuuLap());
                    rank.add(goal.get(j).getNowRank());
                    // 同じ見回りでゴールした車どうしの順は問わない
                    assertTrue(j == 0 || tick.get(j).equals(tick.get(j - 1)) || rank.get(j) > rank.get(j - 1));
                }
                rank.sort(null);
                // Equality with 1 to 4 means there must be exactly four cars and no rank repeats.
                assertEquals(List.of(1, 2, 3, 4), rank, "stage " + stage);
            } finally {
                f.close();
            }
        }
    }
}
