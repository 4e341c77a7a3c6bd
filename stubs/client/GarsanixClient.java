// Stand-in for the Garsanix client, which this project doesn't hold: it only records how the
// launcher started it, one line in client.log in its working directory, and prints that line.

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class GarsanixClient {

    public static void main(String[] args) throws Exception {
        String line = "jvm: " + String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments())
                + " | args: " + String.join(" ", args);
        Files.writeString(Path.of("client.log"), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        System.out.println(line);
    }
}
