#!/usr/bin/env bash
# Starts the app under Robolectric (see README "Start"). Usage:
#   ./start.sh                                    launcher intent (MAIN/LAUNCHER)
#   ./start.sh --activity com.x.SomeActivity      start an activity of the app
#   ./start.sh --service com.x.SomeService        start a service
#   ./start.sh --broadcast                        send the intent as a broadcast
#   ./start.sh --uri content://authority/path     query a content URI and print its rows (Bundle form, as a phone's
#                                                 resolver; a DocumentsProvider answers it too)
#   ./start.sh --fast-view content://media/external/images/media/3   the camera's part of fast view: binds FastViewService,
#                    prepare(uri), FastViewManagerImpl.getBitmap (its size printed), then the viewer in fast-view mode
#                    (REVIEW, FAST_VIEW_MODE extra) on the uri
#   --debuggable     the app's debug build is installed (so the debug screen's "Change color of FastView" takes effect)
#   --renderer NAME  adds a renderer of that name to the phone's DLNA service (repeatable), listed by the cast button
# Intent options: --action A  --data URI  --type MIME  --extra key=value (repeatable; ints and booleans are typed;
#   key=long:5, key=uri:content://..., key=uris:URI,URI for an ArrayList<Uri>, key=strings:A,B for a String[])
#   --file SRC=DEST  copies a file of this machine to DEST under the phone's external storage and adds its
#                    media store row (repeatable), e.g. --file ~/beach.jpg=DCIM/Camera/beach.jpg
#   --drive-file SRC=NAME  puts a file of this machine on the cloud backup drive (root folder, as NAME; repeatable)
#   --make-mp4 PATH  writes a 10 s MP4 clip (PATH relative to the external storage) and, without --data, sends it
#                    as the intent's data (video/mp4)
# The phone and its servers: --location LAT,LON  a GPS fix there (location access granted); the geocoder names the
#                          nearest town of its built-in list and the town's country
#   --account TYPE:NAME    an account on the phone (e.g. com.google:me@example.com; repeatable)
#   --grant PERMISSION     the user has granted the app this permission (repeatable)
#   --deny PERMISSION      the user has not granted it (yet; repeatable), e.g. android.permission.READ_EXTERNAL_STORAGE
#   --social-service NAME[:PERM,PERM]  a service the local social-cloud sync server offers, with the permissions
#                          a token needs for its album paths (repeatable)
#   --countries CC,CC      the cloud backup's supported countries, served by the local country-list server
#   The local server replacements (photo service, Flickr, social-cloud sync, country list) run on 127.0.0.1 and the
#   app's settings point at them; the photo-service social-engine plugin (a stand-in) is installed.
# Steps after the start, in order: --press WHAT  --tap ID@X,Y  --double-tap ID@X,Y  --key KEYCODE
#   --type-into ID=TEXT  --query URI (rows, after ~1 s)  --back
#   --answer allow|deny    answers the screen's permission request as the user does (allow grants it); the answer
#                          reaches its onRequestPermissionsResult before it resumes
#   --then INTENT-OPTIONS  sends a second intent (--activity/--service/--broadcast/--uri, --action, --extra, ...) once
#                          the first has settled, e.g. a services sync, then a content sync
#   --press matches, topmost window first (popups, dialogs, then the screen), shown views only: a view's text, its id,
#   its content description (e.g. "More options"), then a list row holding the text (clicked as a list item); else a
#   menu item id (the item of the screen's options menu: its own click listener, then the screen). A disabled view
#   takes the press and does nothing ("press Apply: false"). --press navigation presses the toolbar's navigation button.
#   --tap content@50,260 touches the window at that point of the view (down, up), then plays GL frames; points are
#   printed for the grid's items and a date picker's days ("5" at 107,158 under #month_view).
#   --double-tap content@160,235 taps twice there within the double-tap time (the viewer zooms: IMAGE_ZOOMER).
#   --key DPAD_RIGHT sends a key (KeyEvent.KEYCODE_ name or number; down, up) to the top focusable window.
#   --key MEDIA_PLAY_PAUSE: a media key (MEDIA_*, HEADSETHOOK) that the window leaves goes, as on a phone, to the media
#   button receiver the app registered (ACTION_MEDIA_BUTTON with the KeyEvent; "none registered" is printed).
#   --back sends the BACK key so: a dialog or popup on top closes first, else the screen handles it (a selection
#   mode closes), else it finishes.
# As on a phone: each of the app's own services runs as one instance, started (until stopped) or bound (until its
# last client unbinds); each service started, stopped, destroyed or refused, each toast and notification is printed;
# a service no package holds is refused; a screen that finishes prints its result code and is destroyed (one that
# finishes in onCreate is not resumed), its result going to the screen that started it for one; an implicit intent
# that one of the app's screens takes is launched, one for another package printed; the account manager knows the
# manifest's authenticators and asks them to add an account; manifest receivers get their whole filters while enabled
# (a --broadcast prints those it reaches); the app carries a
# (self-made) signing certificate; the phone's DLNA service (content directory, renderer table, push player) and
# photo analyzer (face store) are installed (start/PhoneProviders.java); an account added or removed is broadcast
# (LOGIN_ACCOUNTS_CHANGED); each
# screen's surfaces are created (GL views get frames drawn, video views their surface; a surface drawn with a canvas
# prints its texts, "surface SurfaceView 320x180 shows ...", and is laid over the PNG); the media player tells a clip's
# picture size and delivers the cues of a SubRip file the app adds as timed text at their times (the media extractor
# reads an MP4 file's tracks and samples); about 1 s passes
# before the screen is printed (with the state of any media player, a permission the screen asks for); the app's
# logged warnings and errors are printed as they come.
# Screens are saved as PNG under target/start/. POM=.pom-x.xml BUILD_DIR=/some/dir pick another pom / build dir.
set -euo pipefail
cd "$(dirname "$0")"
BUILD_DIR=${BUILD_DIR:-$(pwd)/target}
mkdir -p "$BUILD_DIR/start"
printf '%s\n' "$@" > "$BUILD_DIR/start/args.txt"
mvn -q -f "${POM:-pom.xml}" -Dbuild.dir="$BUILD_DIR" test -Dtest=StartDriver -Dsurefire.failIfNoSpecifiedTests=false \
    -Ddriver.dir="$BUILD_DIR/start" -DtrimStackTrace=false
