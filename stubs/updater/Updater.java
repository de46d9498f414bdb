// Stand-in for the studio's updater (updater.jar), which does not exist here: it only shows that it ran, with the
// update config that the game wrote (update_config.dat in its working folder), by printing it and writing it to
// updater_ran.txt. It patches nothing.
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public final class Updater {

	public static void main(String[] args) throws Exception {
		String config = Files.readString(Path.of("update_config.dat"));
		String report = "updater ran with update_config.dat:\n" + config + "\n";
		System.out.print(report);
		Files.writeString(Path.of("updater_ran.txt"), report, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
	}
}
