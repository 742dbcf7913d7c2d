/*
 * Tracks the game's lifecycle state and elapsed play time. gameTime holds a start timestamp in
 * milliseconds, and each pause moves it forward by the pause length, so getGameTime reports
 * seconds of play without paused time.
 */
package game;

public class GameState {
	public enum State {
		SELECTION(0, "SELECTION"),
		GAME_RUNNING(1, "GAME_RUNNING"),
		GAME_OVER(2, "GAME_OVER"),
		GAME_PAUSED(3, "GAME_PAUSED"),
		POLYGON(9, "POLYGON")
		;
		private int value;
		private String name;
		
		private State(int value, String name) {
			this.value = value;
			this.name = name;
		}
		
		public int getValue() {
			return value;
		}
		
		public String toString() {
			return name;
		}
	}
	
	public enum GameType {
		NONE(0, "NONE"), NEON(1, "NEON"), SEATTLE(2, "SEATTLE"), BERLIN(3, "BERLIN");
		private int value;
		private String name;
		
		private GameType(int value, String name) {
			this.value = value;
			this.name = name;
		}
		
		public int getValue() {
			return value;
		}
		
		public String toString() {
			return name;
		}
	}

	private State state = State.SELECTION;
	
	private long gameTime = 0;
	private long gamePauseTime = 0;
	
	GameState() {
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		// The pause start is recorded only when going from running to paused.
		if ( (state == State.GAME_PAUSED) && (this.state == State.GAME_RUNNING) ) {
			this.gamePauseTime = System.currentTimeMillis();
		}
		// Example: started at 10000, paused at 15000 and resumed at 18000 moves gameTime to 13000,
		// so at 20000 the game time is 7 seconds.
		if ( (state == State.GAME_RUNNING) && (this.state == State.GAME_PAUSED) && (this.gamePauseTime > 0)) {
			long pauseTime = System.currentTimeMillis() - this.gamePauseTime;
			this.gameTime += pauseTime;
			this.gamePauseTime = 0;
		}
		// Starting to run from any state other than paused, or returning to selection, restarts
		// the clock from now.
		if ( (state == State.GAME_RUNNING && this.state != State.GAME_PAUSED) || (state == State.SELECTION) ) {
			this.gameTime = System.currentTimeMillis();
			this.gamePauseTime = 0;
		}
		this.state = state;
	}

	public float getGameTime() {
		// Before the first setState the clock is 0, and this reports 0 seconds instead of the
		// whole epoch.
		if (gameTime == 0) {
			return 0;
		}
		return (System.currentTimeMillis() - gameTime) / 1000.0f;
	}

	public synchronized boolean isGameOver() {
		return (state == State.GAME_OVER);
	}
	
	public synchronized boolean isGameRunning() {
		// Paused and game-over count as running here, unlike isGameActive.
		return (state == State.GAME_RUNNING || state == State.GAME_PAUSED || state == State.GAME_OVER);
	}

	public synchronized boolean isGameActive() {
		return (state == State.GAME_RUNNING);
	}

	public synchronized boolean isGamePaused() {
		return (state == State.GAME_PAUSED);
	}

	public synchronized boolean isGameSelection() {
		return (state == State.SELECTION);
	}
}
