/*
 * STAND-IN GAME: a plain stand-in for the game program the controller joins; not the real game.
 * Run without a build: java stubs/GameServer.java NEON|SEATTLE|BERLIN
 * Settings (system properties): -Dcontroller.host=HOST (where announcements go, default this
 * machine), -Dslots=N (player slots, default 2).
 *
 * It plays one game on that type's port and speaks the app's message format (README.md): it
 * announces itself over UDP every 3 s to the controller port 1777, answers identify and pings,
 * accepts controllers over TCP, gives each a player slot (READY) or REJECTED when all are taken,
 * and plays: arrows move the player on a 10 x 10 field, a new cell scores 10, hitting the edge is
 * a collision that costs health, health drains while moving, and a life is lost when it runs out.
 * Typed commands: gameover, pause, resume, quit. Every controller message but pings and unchanged
 * buttons is printed.
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {

    static final int CONTROLLER_PORT = 1777;
    static final int FIELD = 10;
    static final int LEFT = 1, RIGHT = 2, UP = 4, DOWN = 8, CLEFT = 16, CRIGHT = 32, CUP = 64, CDOWN = 128;

    final String type;
    final int port;
    final int appType;
    final int slots = Integer.getInteger("slots", 2);
    final InetAddress controllerHost;
    final List<Player> players = new CopyOnWriteArrayList<>();
    DatagramSocket udp;

    GameServer(String type) throws IOException {
        this.type = type;
        switch (type) {
            case "NEON": port = 1666; appType = 2; break;
            case "SEATTLE": port = 1667; appType = 3; break;
            case "BERLIN": port = 1701; appType = 4; break;
            default: throw new IllegalArgumentException("game type NEON, SEATTLE or BERLIN");
        }
        controllerHost = InetAddress.getByName(System.getProperty("controller.host", "127.0.0.1"));
    }

    String identity() {
        return String.format(Locale.ENGLISH, "{\"id\":\"%s-%d\",\"model\":\"Stand-in game\",\"name\":\"%s game\",\"app\":%d}",
                type, ProcessHandle.current().pid(), type, appType);
    }

    /** One controller in a player slot: its TCP link and its game. */
    class Player {
        final Socket socket;
        final OutputStream out;
        String name = "controller";
        int number = 0;
        String state = "DISCONNECTED";
        int score, color, lives, wobbly, x, y, bits;
        float health;
        final Set<Integer> visited = new HashSet<>();

        Player(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(String line) {
            try {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                leave();
            }
        }

        void state(String newState) {
            state = newState;
            send("PLAYER_STATE " + newState);
            System.out.println("player " + number + " (" + name + "): " + newState);
        }

        void info() {
            send(String.format(Locale.ENGLISH,
                    "PLAYER_INFO {\"score\":%d,\"no\":%d,\"color\":%d,\"lives\":%d,\"wobbly\":%d,\"size\":%.1f}",
                    score, number, color, lives, wobbly, 1 + score / 100f));
            send(String.format(Locale.ENGLISH, "PLAYER_HEALTH %.1f", health));
        }

        void reset() {
            score = 0;
            lives = 3;
            health = 100;
            wobbly = 0;
            x = FIELD / 2;
            y = FIELD / 2;
            visited.clear();
        }

        /** Arrow bits move the player one cell, as long as they are held and change. */
        void move(int newBits) {
            if (newBits == bits) return;
            bits = newBits;
            System.out.println("player " + number + " buttons " + newBits);
            if (!state.equals("PLAYING")) return;
            int dx = ((bits & (RIGHT | CRIGHT)) != 0 ? 1 : 0) - ((bits & (LEFT | CLEFT)) != 0 ? 1 : 0);
            int dy = ((bits & (DOWN | CDOWN)) != 0 ? 1 : 0) - ((bits & (UP | CUP)) != 0 ? 1 : 0);
            if (dx == 0 && dy == 0) return;
            int nx = x + dx, ny = y + dy;
            health -= 2;
            wobbly = Math.min(wobbly + 100, 1000);
            if (nx < 0 || ny < 0 || nx >= FIELD || ny >= FIELD) {
                send("COLLISION 1");
                health -= 10;
            } else {
                x = nx;
                y = ny;
                if (visited.add(y * FIELD + x)) score += 10;
            }
            if (health <= 0) {
                lives--;
                health = 100;
            }
            info();
            if (lives == 0) state("GAMEOVER");
        }

        void leave() {
            if (players.remove(this)) System.out.println("player " + number + " (" + name + ") left");
            try {
                socket.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }

    void start() throws IOException {
        udp = new DatagramSocket(port);
        System.out.println(type + " stand-in game on port " + port + ", announcing to " + controllerHost.getHostAddress() + ":" + CONTROLLER_PORT);
        daemon(this::announce);
        daemon(this::receiveUdp);
        daemon(this::acceptTcp);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().equals("quit")) System.exit(0);
            for (Player player : players) {
                switch (line.trim()) {
                    case "gameover": if (player.state.equals("PLAYING") || player.state.equals("PAUSED")) player.state("GAMEOVER"); break;
                    case "pause": if (player.state.equals("PLAYING")) player.state("PAUSED"); break;
                    case "resume": if (player.state.equals("PAUSED")) player.state("PLAYING"); break;
                    default: System.out.println("commands: gameover, pause, resume, quit");
                }
            }
        }
        try {
            Thread.currentThread().join();      // end of input: play on until stopped
        } catch (InterruptedException e) {
            System.exit(0);
        }
    }

    static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    void sendUdp(String line, InetAddress address, int toPort) {
        byte[] data = (line + "\n").getBytes(StandardCharsets.UTF_8);
        try {
            udp.send(new DatagramPacket(data, data.length, address, toPort));
        } catch (IOException e) {
            System.out.println("UDP send failed: " + e.getMessage());
        }
    }

    void announce() {
        while (true) {
            sendUdp("GAME_IDENTIFY " + identity(), controllerHost, CONTROLLER_PORT);
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    void receiveUdp() {
        byte[] buffer = new byte[2048];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
            } catch (IOException e) {
                return;
            }
            for (String line : new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8).split("\n")) {
                if (line.startsWith("GAME_IDENTIFY")) sendUdp("GAME_IDENTITY " + identity(), packet.getAddress(), packet.getPort());
                if (line.startsWith("PING")) sendUdp("PING", packet.getAddress(), packet.getPort());
            }
        }
    }

    void acceptTcp() {
        try (ServerSocket server = new ServerSocket(port)) {
            while (true) {
                Socket socket = server.accept();
                Player player = new Player(socket);
                System.out.println("controller connected from " + socket.getRemoteSocketAddress());
                daemon(() -> serve(player));
            }
        } catch (IOException e) {
            System.out.println("TCP port " + port + ": " + e.getMessage());
        }
    }

    void serve(Player player) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(player.socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                handle(player, line.trim());
            }
        } catch (IOException e) {
            // link closed
        }
        player.leave();
    }

    synchronized void handle(Player player, String line) {
        String[] parts = line.split(" ", 2);
        String payload = (parts.length > 1) ? parts[1] : "";
        if (!parts[0].equals("PING") && !parts[0].equals("CONTROLLER_BUTTONS")) System.out.println("< " + line);
        switch (parts[0]) {
            case "PING":
                player.send("PING");
                break;
            case "GAME_IDENTIFY":
                player.send("GAME_IDENTITY " + identity());
                // fall through: store the name
            case "GAME_IDENTITY": {
                int at = payload.indexOf("\"name\":\"");
                if (at >= 0) player.name = payload.substring(at + 8, payload.indexOf('"', at + 8));
                break;
            }
            case "GAME_STATE":
                if (players.contains(player)) {
                    player.state(player.state);
                } else if (players.size() >= slots) {
                    player.send("PLAYER_STATE REJECTED");
                    System.out.println(player.name + " rejected: all " + slots + " slots taken");
                } else {
                    players.add(player);
                    player.number = firstFreeNumber();
                    player.color = player.number;
                    player.reset();
                    player.state("READY");
                    player.info();
                }
                break;
            case "GAME_START":
                if (player.state.equals("READY")) player.state("PLAYING");
                break;
            case "GAME_RESTART":
                if (player.state.equals("GAMEOVER")) {
                    player.reset();
                    player.state("READY");
                    player.info();
                }
                break;
            case "PLAYER_COLOR":
                player.color = player.color % 7 + 1;
                player.info();
                break;
            case "CONTROLLER_BUTTONS":
                player.move(Integer.parseInt(payload));
                break;
            case "DISCONNECT":
                player.state("DISCONNECTED");
                player.send("CLOSE_TCP");
                players.remove(player);
                break;
            case "PLAYER_STATE":
                if (payload.equals("DISCONNECTED")) players.remove(player);
                break;
            default:
                break;
        }
    }

    int firstFreeNumber() {
        for (int number = 1; ; number++) {
            boolean taken = false;
            for (Player other : players) taken |= (other.number == number);
            if (!taken) return number;
        }
    }

    public static void main(String[] args) throws IOException {
        new GameServer(args.length > 0 ? args[0].toUpperCase(Locale.ENGLISH) : "NEON").start();
    }
}
