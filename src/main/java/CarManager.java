/**
 * Keeps up to ten cars in a fixed array and, on each update, moves every car, adds elapsed time
 * and runs its collision check. It also tracks one followed car that setCamera reads, so setTarget
 * or setNextTarget must run before setCamera. getNowRank recomputes one car's rank and shifts the
 * stored ranks of the cars it passes.
 */
public class CarManager {
	private static final int SUU_MAX = 10;		// 管理する総数
	private Car[] car = new Car[SUU_MAX];		// 管理するアイテム
	private int count;							// 実際の総数
	private int noTarget;						// 注視する車
	private Car targetCar;						// 注視する車
	private static final double DOWN_PAR = 0.70;	// 当たった時のスピード低下率
	
	// コンストラクタ
	public CarManager()
	{
		// 各変数の初期化
		initItems();
	}
	
	// 各変数の初期化
	public void initItems()
	{
		// Only the count is reset, so old array slots stay but are ignored.
		count = 0;
	}

	// アイテムの追加
	public void addItem(Car car)
	{
		// Cars beyond the tenth are silently dropped.
		if (count < SUU_MAX) {
			this.car[count] = car;
			count++;
		}
	}

	// アイテムの更新
	public void update(int time)
	{
		for(int no = 0; no < count; no++) {
			car[no].update();
			car[no].addTime(time);
			
			// Runs right after this car moves, so it sees earlier cars' new positions.
			hanteiAtari(car[no]);
		}
	}
	
	// 全単位をストップ
	public void updateZero()
	{
		for(int no = 0; no < count; no++) {
			car[no].update(false, false, false, false);
		}
	}

	// 注視する車の設定
	public void setTarget(int noTarget)
	{
		this.noTarget = noTarget;
		targetCar = car[noTarget];
	}

	// 次の注視する車の設定
	public void setNextTarget()
	{
		noTarget++;
		if (noTarget >= count)
			noTarget = 0;
		targetCar = car[noTarget];
	}

	// カメラの設定
	public void setCamera(MoveCamera camera, boolean viewFromAbove)
	{
		// 上空から見下ろすカメラ
		if (viewFromAbove) {
			camera.setPos(targetCar.getPos().x, targetCar.getPos().y, 200);
			camera.setAngle(0, 0, targetCar.getAngZ());
		} else {
			camera.setPos(targetCar.getPos().x, targetCar.getPos().y, 1.6);
			camera.setAngle(Math.PI/2, 0, targetCar.getAngZ());
		}
	}
	
	// 当たり判定
	private void hanteiAtari(Car car1)
	{
		Car car2;
		for(int no = 0; no < count; no++) {
			car2 = car[no];
			// Skipping the car it last hit means one contact slows it only once, not every frame.
			if (car1 == car2 || car1 == car2.getAtariCar())
				continue;
			if (car1.atariHanteiKyori(car2.getPosX(), car2.getPosY(), 1.7)) {
				// With a rate of 0.70, a speed of 10 becomes 7.
				car1.setSpeed(car1.getSpeed()*DOWN_PAR);
				car1.setAtariCar(car2);
				return;
			}
		}
		// Clearing the hit on no contact lets the same car slow it again later.
		car1.clearFlgAtari();
	}

	// 現在の順位の計算と他の車の順位の調整
	public int getNowRank(Car car1, int noOfCourse, int nowRank)
	{
		int rank = 1;
		for(int no = 0; no < count; no++) {
			if (car1 == car[no])
				continue;
			// Others that have finished or reached at least as many courses count ahead, so two
			// such cars give rank 3.
			if (car[no].getFinished() || noOfCourse <= car[no].getTotalNoOfCourse())
				rank++;
		}
		
		if (rank > nowRank) {		// 前方移動
			// From old rank 2 to new rank 4, cars at 3 and 4 move to 2 and 3.
			for(int no = nowRank+1; no <= rank; no++) {
				for(int no2 = 0; no2 < count; no2++) {
					if (car[no2] == car1)
						continue;
					if (car[no2].getNowRank() == no) {
						car[no2].setNowRank(no-1);
					}
				}
			}
		} else if (rank < nowRank) {	// 後方移動
			// Counting down keeps a car that was just moved from being matched again; from old
			// rank 4 to new rank 2, cars at 3 and 2 become 4 and 3.
			for (int no = nowRank-1; no >= rank; no--) {
				for (int no2 = 0; no2 < count; no2++) {
					if (car[no2] == car1)
						continue;
					if (car[no2].getNowRank() == no) {
						car[no2].setNowRank(no+1);
					}
				}
			}
		}
		return rank;
	}
}
