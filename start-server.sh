#!/usr/bin/env bash
# Builds JumpWars and runs it on a local CraftBukkit 1.8.8 server in server/. Starting it accepts Minecraft's EULA.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
mkdir -p server/plugins
mvn -B -q dependency:copy -Dartifact=com.github.azbh111:craftbukkit-1.8.8:R -DoutputDirectory=server
cp target/JumpWars.jar server/plugins/
echo "eula=true" > server/eula.txt
cd server
exec java -cp craftbukkit-1.8.8-R.jar org.bukkit.craftbukkit.Main --nojline "$@"
