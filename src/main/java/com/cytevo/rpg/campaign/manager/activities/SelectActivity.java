/*
 * Entry screen that shows a connecting layout, reads a setting id and a type from the query of the
 * launch URI, and after a 500 ms delay forwards both to LoginMainPageActivity and closes itself.
 * onCreate sets the layout, which makes the framework call onContentChanged and schedule the
 * hand-off. The URI is parsed later in that same onCreate, and the delay lets the parsing finish
 * before the runnable reads the two shared fields. Ads and billing are prepared through Utils on a
 * posted task. Two private helpers work against the Parse backend: saveSetting turns the arr table
 * into GameSystem objects and saves them in one batch behind a progress bar, and
 * loadForumVisibility copies each parent forum's Visibility onto content rows that lack one.
 */
package com.cytevo.rpg.campaign.manager.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.cytevo.framework.utils.AzaProgressBar;
import com.cytevo.framework.utils.ParseUtils;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.util.Utils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The activity holds no view logic of its own beyond the connecting layout; its state is the two
 * URI values, the progress bar used by saveSetting, and the list that saveSetting fills before its
 * single batch save.
 */
public class SelectActivity extends AppCompatActivity {
	/**
	 * Both stay null unless the launch URI carries "s" and "t" keys. They are written in onCreate
	 * and read by the delayed runnable in onContentChanged and by openLoginPage, so any new code
	 * that sets them must do so before the 500 ms hand-off fires.
	 */
	String addSettingsId=null, type=null;

	//for saving in db
	AzaProgressBar progressDialog;
	/**
	 * Each row is {name, priority flag}, where the flag is the string "0" or "1". saveSetting
	 * walks the rows from index 0 upward and creates one object per row, so the order here is the
	 * order the objects are queued. Rows with repeated names, such as "Adventure!", each become
	 * their own object, because nothing removes duplicates.
	 */
	String[][] arr={
			{"13th Age","0"},
{"2300 AD","0"},
{"3D&T","0"},
{"7th Sea","1"},
		{"9th Generation","0"},
{"Aces & Eights: Shattered Frontier","0"},
{"Active Exploits","0"},
{"Advanced Dungeons & Dragons","1"},
{"Advanced Fighting Fantasy","0"},
{"Adventure!","0"},
{"Adventure!","0"},
{"Adventures in Fantasy","0"},
{"The Adventures of Indiana Jones Role-Playing Game","0"},
{"Adventures in Middle-earth","1"},
{"After The Bomb","0"},
{"Aftermath!","0"},
{"Age of the Tempest","0"},
{"Albedo","0"},
{"Aliens Adventure Game","0"},
{"All Flesh Must Be Eaten","0"},
{"Alma Mater","0"},
{"Alternity","0"},
		{"Amazing Engine","0"},
		{"Amber Diceless Roleplaying","0"},
{"Anima: Beyond Fantasy","0"},
{"Angel","0"},
		{"Apocalypse World","0"},
{"Arcana Unearthed","0"},
{"Archaeron","0"},
{"Arduin","0"},
{"Aria","0"},
{"Armageddon: 2089","0"},
{"Armageddon: The End Times","0"},
{"Armored Trooper VOTOMS: The Roleplaying Game","0"},
{"Army of Darkness Roleplaying Game","0"},
{"Ars Magica","0"},
		{"Artesia: Adventures in the Known World","0"},
{"Ashen Stars","0"},
{"Atlantis","0"},
{"Attack of the Humans","0"},
{"The Authority Role-Playing Game","0"},
{"Ave Molech","0"},
{"Babylon 5","0"},
		{"BASH!","0"},
{"Basic Fantasy RPG","0"},
{"Basic Role-Playing","0"},
{"Batman Role-Playing Game","0"},
{"BattleDragons","0"},
{"Battlelords of the 23rd Century","0"},
{"Battlestar Galactica Role Playing Game","0"},
{"Behind Enemy Lines","0"},
{"Beyond the Supernatural","0"},
{"Bifrost","0"},
{"Big Bang Comics RPG","0"},
{"Big Eyes, Small Mouth","0"},
{"Black Crusade","0"},
{"Blackwatch","0"},
{"Blade of Arcana","0"},
{"Blades in the Dark","1"},
{"Blood Dawn","0"},
{"Blood of Heroes","0"},
{"Bloodlust (French)","0"},
{"Blue Planet","0"},
{"Blue Rose","0"},
{"Boot Hill","0"},
{"Brave New World","0"},
{"Breaking the Ice","0"},
{"Bubblegum Crisis","0"},
{"Buccaneer","0"},
{"Buck Rogers XXVC","0"},
{"Buffy the Vampire Slayer-","0"},
{"Bullwinkle and Rocky Role-Playing Party Game","0"},
{"Bunnies and Burrows","0"},
{"Bureau 13: Stalking the Night Fantastic","0"},
{"Burning Empires","0"},
{"The Burning Wheel","0"},
{"Bushido","0"},
{"By the Gods","0"},
{"Cadillacs and Dinosaurs","0"},
{"Cadwallon","0"},
{"Call of Cthulhu (1st)","0"},
{"Call of Cthulhu (2nd)","0"},
{"Call of Cthulhu (3rd)","0"},
{"Call of Cthulhu (4th)","0"},
{"Call of Cthulhu (5th)","0"},
{"Call of Cthulhu (5.5th)","0"},
{"Call of Cthulhu (5.6th)","0"},
{"Call of Cthulhu (20th Anniversary)","0"},
{"Call of Cthulhu (6th)","0"},
{"Call of Cthulhu (7th)","0"},
{"Capes","0"},
{"Capes, Cowls & Villains Foul","0"},
{"Cartoon Action Hour","0"},
{"Cassiopean Empire","0"},
{"Castles & Crusades","0"},
{"Castle Falkenstein","0"},
{"The Castle Perilous","0"},
{"Challengers","0"},
{"The Challenges Game System","0"},
{"Champions","0"},
{"Changeling: The Dreaming","1"},
		{"Changeling: The Lost","0"},
{"Children of the Sun","0"},
{"Chill","0"},
{"Chivalry & Sorcery","0"},
{"Chronicles of Ramlar","0"},
{"Les Chroniques d'Erdor","0"},
{"City of Heroes","0"},
{"City of Mist","0"},
{"Commando","0"},
		{"Conan Role-Playing Game","0"},
{"GURPS Conan","0"},
{"Conan: The Roleplaying Game","0"},
{"The Confederate Rangers","0"},
{"Conspiracy X","0"},
{"C°ntinuum","0"},
{"Core Command","0"},
{"Corporation the Roleplaying Game","0"},
{"CORPS","0"},
		{"Corum","0"},
{"Creeks and Crawdads","0"},
{"Crime Fighter","0"},
{"Crimefighters","0"},
{"Crystalicum (Polish)","0"},
{"CthulhuTech","0"},
{"Cursed Empire","0"},
{"Cutthroat: The Shadow Wars","0"},
{"Cybergeneration","0"},
{"Cyberpunk 2013","0"},
{"Cyberpunk 2020","1"},
		{"Cyberspace","0"},
{"Cyborg Commando","0"},
{"D6 Adventure","0"},
{"D6 Fantasy","0"},
{"D6 Space","0"},
{"D6 System","0"},
{"d20 Future","0"},
{"d20 Modern","0"},
{"d20 Past","0"},
{"d20 System","0"},
{"Dallas","0"},
{"Danger International","0"},
{"Dangerous Journeys by E. Gary Gygax","0"},
{"Daredevils","0"},
{"Dark Ages","0"},
		{"Dark Champions","0"},
{"Dark Conspiracy","0"},
{"Dark Dungeons","0"},
{"The Dark Eye","0"},
{"Dark Heresy, the Warhammer 40,000 Roleplay Game","0"},
{"Dark Streets","0"},
{"Darwin's World","0"},
{"Dawning Star","0"},
{"DC Adventures","0"},
{"DC Heroes","0"},
{"DC Universe Roleplaying Game","0"},
{"De Profundis","0"},
{"Dead Inside","0"},
{"Dead Reign","0"},
{"Deadlands: Hell on Earth","0"},
{"Deadlands: Lost Colony","0"},
{"Deadlands: The Weird West","0"},
{"Deathwatch","0"},
{"Deliria: Faerie Tales for the New Millennium by Phil Brucato","0"},
{"Delta Force: America Strikes Back!","0"},
{"Demon City Shinjuku Role-Playing Game","0"},
{"Demon Hunters Role Playing Game","0"},
{"Demon: The Fallen","0"},
{"Demon's Lair","0"},
		{"Deryni Adventure Game","0"},
{"Diana: Warrior Princess","0"},
{"Diaspora","0"},
{"Dice & Glory","0"},
{"Dinky Dungeons","0"},
{"Dinosaur Planet: Broncosaurus Rex","0"},
{"Diomin","0"},
{"Do: Pilgrims of the Flying Temple","0"},
{"The Doctor Who Role Playing Game","0"},
{"Doctor Who - Adventures In Time And Space: the roleplaying game","0"},
{"Doctor Who - Time Lord (role-playing game)","0"},
{"Dogs in the Vineyard","0"},
{"Domination","0"},
		{"Dominion Rules","0"},
{"The Dominion Tank Police Role-Playing Game","0"},
{"Domicile","0"},
{"Donjon","0"},
{"Don't Let Them Take You Alive","0"},
{"Don't Look Back","0"},
{"Don't Rest Your Head","0"},
{"Double Cross","0"},
{"Drací doupe","0"},
{"Dragon Age","0"},
{"Dragon Ball Z - Anime Adventure Game","0"},
{"Dragonlance: Fifth Age","0"},
{"Dragon Lords of Melniboné","0"},
		{"DragonMech","0"},
{"DragonQuest","0"},
{"DragonRaid","0"},
{"Dragonroar","0"},
{"Dragonstar","0"},
{"Dragon Storm","0"},
{"Dragon Warriors","0"},
{"Drakar och Demoner(Dragons and Demons)","0"},
{"Dread RPG","0"},
{"Dread: The First Book of Pandemonium","0"},
{"Dream Craft","0"},
{"Dream Park: The Roleplaying Game","0"},
{"The Dresden files","0"},
{"Droids","0"},
{"Dune: Chronicles of the Imperium","0"},
{"Dungeons & Dragons (1st Edition)","1"},
		{"Dungeons & Dragons (3rd Edition)","1"},
{"Dungeons & Dragons (3.5 Edition)","1"},
{"Dungeons & Dragons (4th Edition)","1"},
{"Dungeons & Dragons (5th Edition)","1"},
{"Dungeon World","0"},
{"Durance","0"},
{"Dust Devils","0"},
{"Dying Earth","0"},
{"EABA","0"},
{"Earthdawn","0"},
{"Eclipse Phase","0"},
{"Eden: the Deceit","0"},
{"El-Hazard Role-Playing Game","0"},
{"Eldritch Role-Playing System","0"},
{"Element Masters","0"},
{"Elemental Axes","0"},
{"Elfquest","0"},
{"Elfs","0"},
{"Elven Fire","0"},
{"Elric!","0"},
{"Empire of the Petal Throne","0"},
		{"En Garde!","0"},
{"Endyval","0"},
{"Enforcers","0"},
{"Engel","0"},
{"Enhanced: Humans and Heroes","0"},
{"Eon","0"},
{"Epic Role Playing","0"},
{"ERA","0"},
{"Erdor","0"},
{"E-RPG System","0"},
{"The Esoterrorists","0"},
{"Espionage!","0"},
{"Eternal Soldier","0"},
{"Etherscope","0"},
{"The Everlasting","0"},
{"EverQuest Role-Playing Game","0"},
{"Everway","0"},
{"Evolve Gaming System","0"},
{"EW-System","0"},
{"Ex Machina","0"},
{"Exalted","0"},
{"Exodus: Post Apocalyptic RPG","0"},
{"EXO","0"},
{"Expendables","0"},
{"The Extraordinary Adventures of Baron Munchausen","0"},
{"Fading Suns","0"},
{"Faery's Tale","0"},
{"Faith: the Sci-Fi RPG","0"},
		{"Faldon","0"},
{"Fanhunter","0"},
{"Fantasy Craft","0"},
{"Fantasy Heartbreaker Roleplaying Game","0"},
{"Fantasy Hero","0"},
{"Fantasy Imperium","0"},
{"The Fantasy Trip","0"},
{"The Fantasy Sagas","0"},
{"Fantasy Wargaming","0"},
{"Farscape Roleplaying Game","0"},
{"Fastlane","0"},
{"Fate Core","1"},
		{"Fate of the Norns","0"},
{"Fates Worse than Death","0"},
{"Fear Itself","0"},
{"Feng Shui","0"},
{"Fiasco","1"},
{"Field Guide to Encounters","0"},
{"Fifth Cycle","0"},
{"Fight the Evil Power","0"},
{"Fighting Fantasy: The Introductory Role-Playing Game","0"},
{"Fireborn","0"},
{"Firefly","0"},
{"Firelight","0"},
{"Flash Gordon & the Warriors of Mongo","0"},
{"Flashing Blades","0"},
		{"Forbidden Kingdoms","0"},
{"Forgotten Futures","0"},
{"Freedom Fighters","0"},
{"Fragged Empire","0"},
{"Friendly Wars","0"},
{"Fringeworthy","0"},
{"FTL:2448","0"},
{"FUBAR","0"},
{"FUDGE","0"},
{"Furry Outlaws","0"},
{"Furry Pirates","0"},
{"Fusion","0"},
{"Future Worlds","0"},
{"Fuzion","0"},
{"A Game of Thrones","0"},
		{"Gamma World","0"},
{"Gangbusters","0"},
{"Ganghedge","0"},
{"Gangster!","0"},
{"Gatecrasher","0"},
{"Gaterunner","0"},
{"Gear Antique","0"},
{"Gear Krieg","0"},
{"Geist: The Sin-Eaters","0"},
{"Genesis - The Role Playing Game","0"},
{"Ghost Dog: The Way of the Samurai","0"},
{"Ghostbusters","0"},
		{"Ghosts of Albion","0"},
{"Godbound","0"},
{"Ghoulash: The Last Game on Earth","0"},
{"Godlike","0"},
{"Golden Heroes","0"},
{"Gossip Beverly Hills","0"},
{"The Great Commission","0"},
{"Grey Ranks","0"},
{"Grimm","0"},
		{"Guardians","0"},
{"GUMSHOE System","0"},
{"Gunslingers and Gamblers","0"},
{"GURPS","0"},
{"Habitica","0"},
{"HackMaster","0"},
{"Hakobune","0"},
{"Halcyon","0"},
{"Happy Birthday, Robot!","0"},
{"HardNova II","0"},
{"HARPE","0"},
{"Haven: City of Violence","0"},
{"Hawkmoon","0"},
{"Hc Svnt Dracones","0"},
{"Heaven & Earth","0"},
{"Heavy Gear","0"},
{"Hercules & Xena Roleplaying Game","0"},
		{"Heretics","0"},
{"Hero System","0"},
{"HeroQuest/Hero Wars","0"},
{"Heroes","0"},
{"Heroes of Olympus","0"},
{"Heroes Unlimited","0"},
{"Hidden Kingdom","0"},
{"High Adventure Cliffhangers Buck Rogers Adventure Game","0"},
{"High Adventure Role Playing (HARP)","0"},
{"High Colonies","0"},
{"High Fantasy","0"},
{"Hillfolk","0"},
{"Hol","0"},
{"Hollow Earth Expedition","0"},
{"Hollyworld","0"},
{"Hong Kong Action Theater","0"},
{"Houses of the Blooded","0"},
{"How We Came To Live Here","0"},
{"Hunter Planet","0"},
{"Hunter: The Reckoning","0"},
{"Hunter: The Vigil","0"},
{"Hogwarts School of Witchcraft & Wizardry","0"},
		{"Icar by Rob Lang","0"},
{"Imagine Role Playing","0"},
{"Immortal: The Invisible War","0"},
{"Ironhedge","0"},
{"In Dark Alleys","0"},
{"In Nomine","0"},
{"In Nomine Satanis / Magna Veritas","0"},
{"Incursion","0"},
{"Infernum","0"},
{"Infinity","0"},
{"Inner City","0"},
{"Inou Tsukai","0"},
{"InSaNiTy the role-playing game","0"},
{"Insight RPG System","0"},
{"InSpectres","0"},
{"Ironclaw","0"},
{"Iron Kingdoms","0"},
{"Iron Gauntlets: Heroic Fantasy Roleplaying","0"},
{"Ironhedge","0"},
{"Iron Heroes","0"},
{"It Came From The Late, Late, Late Show","0"},
{"It Was a Mutual Decision","0"},
{"Jadeclaw","0"},
{"Jags","0"},
{"JailLords - Are You a Jail Lord or a Jail Fish?","0"},
{"James Bond 007: Role-Playing in Her Majesty's Secret Service","0"},
{"Jeremiah: The Roleplaying Game","0"},
{"John Carter, Warlord of Mars","0"},
{"Jorune (or Skyrealms of Jorune)","0"},
{"Jovian Chronicles","0"},
{"Judge Dredd: The Role-Playing Game","0"},
{"The Judge Dredd Roleplaying Game","0"},
{"Justice, Inc.","0"},
{"Justifiers","0"},
{"KABAL","0"},
{"Khymir","0"},
{"Killer","0"},
{"Kindred of the East","0"},
{"Kindred of the Ebony Kingdom","0"},
{"Kingdom of Nothing","0"},
{"Knights and Magick","0"},
{"Knights of the Round Table","0"},
{"Kobolds Ate My Baby!","0"},
{"Krysztaly Czasu","0"},
{"Kult","0"},
		{"Labyrinth Lord","0"},
{"Lace and Steel","0"},
{"Lamentations of the Flame Princess","0"},
{"Land of the Rising Sun","0"},
{"Lands of Adventure","0"},
{"The Laundry","0"},
{"Legacy","0"},
{"Legend of the Five Rings Role-Playing Game","1"},
{"Legendy Armandie","0"},
{"Legends and Loot","0"},
{"Legends of Anglerre","0"},
{"Legionnaire","0"},
{"Lejendary Adventure","0"},
{"Leverage","0"},
{"Lightspeed","0"},
{"Little Fears - The Role-playing Game of Childhood Terror","0"},
{"Live Free or Die, the Game of Suburban Insurgency","0"},
{"Living Steel","0"},
{"Lone Wolf","0"},
{"Lord of the Rings Adventure Game","0"},
{"The Lord of the Rings Roleplaying Game","0"},
{"Lords of Creation","0"},
{"Mach: The First Colony","0"},
{"Macho Women with Guns","0"},
{"Macross II: The Role-Playing Game","0"},
{"Malls and Morons","0"},
{"Maelstrom","0"},
{"Mage: The Ascension","1"},
{"Mage: The Awakening","0"},
{"Mage: The Sorcerer's Crusade","0"},
{"M.A.G.U.S.","0"},
{"Maji","0"},
{"Malefices","0"},
{"Man, Myth & Magic","0"},
{"Manhunter","0"},
{"Marvel Heroic Roleplaying","0"},
{"Marvel Super Heroes Adventure Game","0"},
{"Marvel Super Heroes Role-Playing Game","0"},
{"Marvel Universe Roleplaying Game","0"},
{"Masterbook","0"},
{"The Masters of the Universe Role Playing Game","0"},
{"Mashou Denki La Valeur","0"},
{"Mecha","0"},
{"Mechamorphosis","0"},
{"Mechanical Dream","0"},
{"The Mechanoid Invasion","0"},
{"MechWarrior","0"},
{"Mega - les Messagers Galactiques","0"},
{"MEGA Role-Playing System","0"},
{"Megaverse","0"},
{"Meikyu kingdom","0"},
{"Mekton","0"},
{"Melanda: Land of Mystery","0"},
{"Men In Black: The Roleplaying Game","0"},
{"MERC","0"},
{"Merc 2000","0"},
{"Mercenaries, Spies and Private Eyes","0"},
{"The Metabarons Roleplaying Game","0"},
{"Metal Magic and Lore","0"},
{"Metamorphosis Alpha","0"},
{"Michtim: Fluffy Adventures","0"},
{"Microscope","0"},
{"Middle Earth Role Play","0"},
{"Midgard","0"},
{"Midnight","0"},
{"Midnight at the Well of Souls Role-Playing System","0"},
{"Miles Christi","0"},
{"Millennium's End","0"},
{"Mind Games RPG","0"},
{"M.I.S.S.I.O.N.","0"},
{"Mistborn Adventure Game","0"},
{"The Modern Sagas","0"},
{"Mojo","0"},
{"Monastyr","0"},
{"The Monster Horror Show","0"},
{"Monsterhearts","0"},
{"Monsters! Monsters!","0"},
{"Monsters and Other Childish Things","0"},
{"Mordheim","0"},
{"Morpheus","0"},
{"The Morrow Project","0"},
		{"Morton's List","0"},
{"The Mountain Witch","0"},
{"Mouse Guard","0"},
{"Multiverser","0"},
{"Mummy: The Resurrection","0"},
{"Murphy's World","0"},
{"Mutant","0"},
{"Mutant Chronicles","0"},
{"Mutant City Blues","0"},
{"Mutant Future","0"},
{"Mutant RYMD","0"},
{"Mutants & Masterminds","0"},
{"Mutazoids","0"},
{"My Life with Master","0"},
{"MYFAROG - Mythic Fantasy Role-playing Game","0"},
{"Myrskyn aika","0"},
{"Mystic Realms","0"},
{"Mystic Quests","0"},
{"Mythworld","0"},
{"The Nearside Project","0"},
{"Necroscope","0"},
{"Neighborhood","0"},
{"Neiyar: Land of Heaven and the Abyss","0"},
{"NeoKosmos","0"},
{"Nephilim","0"},
{"Neuroshima","0"},
{"Nexus: The Infinite City","0"},
{"Nicotine Girls","0"},
{"Nightbane","0"},
{"Nightlife","0"},
{"Night of the Ninja","0"},
{"Night's Black Agents","0"},
{"Nights of the Crusades","0"},
{"Night Wizard!","0"},
{"Ninja Burger","0"},
{"Ninjas and Superspies","0"},
{"Nobilis","0"},
{"Noir","0"},
{"Normality","0"},
{"Noctum","0"},
{"Northern Crown","0"},
{"Nova Praxis","0"},
{"Novus","0"},
{"Now Playing","0"},
{"Numenera","1"},
{"Obsidian - The Age of Judgement","0"},
{"Odysseus","0"},
{"The Official Superhero Adventure Game","0"},
{"Old Dragon","0"},
{"Omnigon","0"},
{"The One Ring: Adventures over the Edge of the Wild","0"},
{"Only War","0"},
{"Ops and Tactics","0"},
{"Ork! The Roleplaying Game","0"},
{"Orkworld","0"},
{"Orpheus","0"},
{"OSRIC","0"},
{"Other Suns","0"},
{"Outbreak: Undead","0"},
{"Outime","0"},
{"Over the Edge'","0"},
		{"Paladin","0"},
{"Palladium Fantasy Role-Playing Game","0"},
{"Pandemonium!","0"},
{"Pantheon","0"},
{"Path of the Oracle role playing game","0"},
{"Paper Computer Games","0"},
{"Paranoia","0"},
{"Pathfinder","1"},
{"Pax Draconis","0"},
{"Passion Play","0"},
{"Fading Suns","0"},
{"Pendragon (or King Arthur Pendragon)","0"},
{"A Penny for My Thoughts","0"},
{"Phantasia","0"},
{"Phantasy Conclave","0"},
{"Phase VII","0"},
{"Phoenix Command","0"},
{"Pirates!","0"},
{"Pirates and Plunder","0"},
{"Polaris (1997)","0"},
{"Polaris","0"},
{"Point Blank","0"},
{"The Pokéthulhu Adventure Game","0"},
{"The Pool","0"},
{"PowerGame","0"},
{"Powers and Perils","0"},
{"Praedor","0"},
{"The Price of Freedom","0"},
{"The Primal Order","0"},
{"Prime Directive","0"},
{"Primetime Adventures","0"},
{"Prince Valiant: The Story-Telling Game","0"},
{"Privateers and Gentlemen","0"},
{"Project A-ko: The Roleplaying Game","0"},
{"Project: Paradigm","0"},
{"Promethean: The Created","0"},
{"Psiworld","0"},
{"Pulp Adventure","0"},
{"Puppetland","0"},
{"Q10","0"},
{"QAGS","0"},
{"Qin","0"},
{"Quest of the Ancients","0"},
{"Quill: Quill: A Letter-Writing Roleplaying Game for a Single Player","0"},
{"Rangers of Taradoin","0"},
{"Raex: The roleplaying adventure experience","0"},
{"Rapture: The Second Coming","0"},
{"The Realm of Yolmi","0"},
{"Recon","0"},
{"Red Dragon","0"},
{"Red Dwarf: The Role Playing Game","0"},
{"Reich Star","0"},
{"Reign","0"},
{"Rêve: the Dream Ouroboros","0"},
{"The Riddle of Steel","0"},
{"Rifts","1"},
{"Rifts Chaos Earth","0"},
{"Ringworld","0"},
{"Risus","0"},
{"Robot Warriors","0"},
{"Robotech","0"},
{"Robotech: The Shadow Chronicles Role-Playing Game","0"},
{"Rogue Trader","0"},
{"RMSS (Rolemaster Fantasy Role Playing)","0"},
{"Rotted Capes","0"},
{"Rules to Live By","0"},
{"Rune","0"},
{"Rune Striders","0"},
{"Runebearer","0"},
{"RuneQuest","0"},
{"RuneSlayers","0"},
{"Saga","0"},
{"Shadow Fight 2","0"},
{"SAGA System","0"},
{"Sanctum Polis - Rest Eternal Memory","0"},
{"Sandman: Map of Halaal","0"},
{"Satasupe","0"},
{"Savage Worlds","1"},
{"The Sci-Fi Sagas","0"},
{"Scion: Hero","0"},
{"Sea Dracula (The role-playing game of lawyers in animal city)","0"},
{"Second Dawn","0"},
{"Sengoku","0"},
{"SenZar","0"},
{"Serenity","0"},
{"Seventh Sea","0"},
{"The Shab-al-Hiri Roach","0"},
		{"Shadowforce Archer","0"},
{"Shadow Lords","0"},
{"Shadow Nations","0"},
{"Shadow of the Demon Lord by Schwalb Entertainment","0"},
{"The Shadow of Yesterday","0"},
{"Shadowrun","1"},
{"Shatterzone","0"},
{"Shock: Social Science Fiction","0"},
{"Silver Age Sentinels","0"},
{"Simian Conquest","0"},
{"Simply Roleplaying!","0"},
{"Simple System","0"},
		{"Sine Requie","0"},
{"Skulduggery","0"},
{"Skull and Crossbones: Roleplay on the Spanish Main","0"},
{"Skyrealms of Jorune","0"},
{"SLA Industries","0"},
{"Sláine: The Roleplaying Game of Celtic Heroes","0"},
{"S/lay w/Me","0"},
{"The Slayers d20","0"},
{"Smallville","0"},
{"Sojourner's Quest: A Fantasy Role Playing Game","0"},
{"A Song of Ice and Fire Roleplaying","0"},
{"Sorcerer by Ron Edwards","0"},
{"Sovereign Stone","0"},
{"Space 1889","0"},
{"Space Dragon","0"},
{"Space Gothic","0"},
{"Space Infantry","0"},
{"Space Opera","0"},
{"Spacemaster","0"},
		{"SpaceNinjaCyberCrisis XDO","0"},
{"Space Quest","0"},
{"Spaceship Zero","0"},
{"SpaceTime","0"},
{"The Spawn of Fashan","0"},
{"Sphinx","0"},
{"Spione: Story Now in Cold War Berlin","0"},
{"Spirit of the Century","0"},
{"Splicers","0"},
{"Splittermond","0"},
{"Spycraft","0"},
{"The Squared Circle","0"},
{"Squawk","0"},
{"Stalking the Night Fantastic","0"},
{"Standard RPG System","0"},
{"Star Ace","0"},
{"Starblazer Adventures","0"},
{"StarCraft Adventures","0"},
{"Star*Drive","0"},
{"Starfaring","0"},
{"Starfinder Roleplaying Game","1"},
{"Starfleet Voyages","0"},
{"Star Frontiers","0"},
		{"Stargate SG-1 (RPG)","0"},
{"Starhedge by Empire Wargames","0"},
{"Star Hero","0"},
{"Star Legend","0"},
{"Star Patrol","0"},
{"Star Riders","0"},
{"Star Rovers","0"},
{"StarRun","0"},
{"Starship Troopers (RPG)","0"},
{"Starships & Spacemen","0"},
{"Star Trek: Adventure Gaming in the Final Frontier","1"},
{"Star Trek: Deep Space Nine Role Playing Game","0"},
{"Star Trek Role Playing Game","0"},
{"Star Trek Roleplaying Game","0"},
{"Star Trek: The Next Generation Role-playing Game","0"},
{"Star Trek: The Role Playing Game","0"},
{"Star Wars: The Roleplaying Game","0"},
		{"Star Wars Roleplaying Game","1"},
{"Star Wreck Roleplaying Game","0"},
{"SteamCraft","0"},
{"Steve Perrin's Quest Rules","0"},
{"STOCS","0"},
{"Stormbringer","0"},
{"Storytelling System","0"},
{"St. Palmer's","0"},
{"The Strange","0"},
{"Street Fighter: The Storytelling Game","0"},
{"Strike Legion","0"},
{"Strontium Dog","0"},
{"Sundered Epoch: Generations","0"},
{"Super Crusaders","0"},
{"Super Powers Unlimited","0"},
{"Super Squadron","0"},
{"Supergame","0"},
{"Superhero 2044","0"},
{"Supernatural","0"},
{"Supervillains","0"},
{"Superworld by Chaosium","0"},
{"Swashbucklers of the 7 Skies","0"},
{"Swordbearer","0"},
{"Swords & Wizardry","0"},
{"Sword World RPG","0"},
{"Synnibarr (aka The World Of Synnibarr)","0"},
{"Systems Failure","0"},
{"Tagmar","0"},
{"Tales from the Floating Vagabond","0"},
{"Talislanta","0"},
{"Taste My Steel!","0"},
{"Technoir","0"},
{"Teenage Mutant Ninja Turtles and Other Strangeness","0"},
{"Teenagers from Outer Space","0"},
{"Tékumel: Empire of the Petal Throne","0"},
{"Ten Thousand Worlds","0"},
{"Tenchi Muyo!","0"},
{"Tenra War","0"},
{"Tephra: The Steampunk RPG","0"},
{"TerraDrive","0"},
{"Terra Incognita","0"},
{"Terra Primate","0"},
{"Terra the Gunslinger","0"},
{"Testament (role-playing game)","0"},
{"Theatrix","0"},
{"Thieves' Guild","0"},
{"Thieves' World","0"},
{"Tibet: The Roleplaying Game","0"},
{"Time & Time Again","0"},
{"Timehunter","0"},
{"Time Lord — Adventures through Time and Space","0"},
{"Timelords","0"},
{"Timemaster","0"},
{"Timeship","0"},
{"To Challenge Tomorrow","0"},
{"Tokyo NOVA","0"},
{"Toon","0"},
{"Top Secret","0"},
{"TORG","0"},
{"Total Eclipse RPG","0"},
{"Trail of Cthulhu","0"},
{"Transhuman Space","0"},
{"Trauma","0"},
{"Traveller","0"},
{"Traveller: 2300","0"},
{"Trevas","0"},
{"Tri-Stat dX","0"},
{"Tribe 8","0"},
{"Tribes","0"},
{"Thrilling Tales","0"},
		{"Trinity","0"},
{"Trollbabe","0"},
{"True20","0"},
{"Truth & Justice","0"},
{"Trystell","0"},
{"Tunnels and Trolls","0"},
{"TWERPS","0"},
{"Twilight 2000","0"},
{"Twilight Imperium: The Role-Playing Game","0"},
{"Uncharted Worlds","0"},
{"Underground","0"},
{"Underworld","0"},
{"The Unexplained","0"},
{"Unhallowed Metropolis","0"},
{"Unisystem","0"},
		{"Universalis","0"},
{"Universe","0"},
{"Unknown Armies","0"},
{"URPG","0"},
		{"Usagi Yojimbo","0"},
		{"USS Infinity","0"},
{"Uuhraah!","0"},
{"Valley of the Pharaohs","0"},
{"Vampire: The Dark Ages","0"},
{"Vampire: The Masquerade","1"},
		{"Vampire: The Requiem","0"},
{"Vanishing Point (role-play game)","0"},
{"Victorian Adventure","0"},
{"Victorian Age: Vampire","0"},
{"Victoriana - 2nd edition","0"},
{"Villains and Vigilantes","0"},
{"Violence","0"},
{"Warcraft the Roleplaying Game","0"},
{"Warhammer 40,000 Roleplay","0"},
{"Warhammer Fantasy Roleplay","1"},
{"Warheads: Medieval Tales","0"},
{"WARS Roleplaying Game","0"},
{"Waste World","0"},
{"Wayfarers","0"},
{"Weapons of the Gods","0"},
{"Weird Wars","0"},
{"Werewolf: The Apocalypse","1"},
{"Werewolf: The Forsaken","0"},
{"Werewolf: The Wild West by White Wolf","0"},
{"Westhedge","0"},
{"What Price Glory?!","0"},
{"The Wheel of Time Roleplaying Game","0"},
{"When Worlds Collide","0"},
{"The Whispering Vault","0"},
{"Wild Talents","0"},
{"Wild West","0"},
{"Witchcraft","0"},
{"Witch Hunt","0"},
{"Witch Hunter: The Invisible World","0"},
{"With Great Power...","0"},
		{"Wizards' Realm","0"},
{"Wizards' World","0"},
{"Woof meow (role-playing game)","0"},
		{"World Action And Adventure","0"},
{"The World of Indiana Jones","0"},
{"The World of Kystrel","0"},
{"World of Synnibarr","0"},
{"World Tree","0"},
{"Worlds Beyond","0"},
{"Worlds of Wonder","0"},
{"Wraith: The Great War","0"},
{"Wraith: The Oblivion","0"},
{"Wushu","0"},
{"WWE: Know Your Role","0"},
{"Wyrd is Bond","0"},
{"Xcrawl","0"},
{"Y-Modus","0"},
{"Year of the Phoenix","0"},
{"Year of the Zombie","0"},
{"Ysgarth","0"},
{"Zaibatsu","0"},
{"Zen and the Art of Mayhem","0"},
{"Zone","0"},
{"The Zorcerer of Zo","0"},
{"Zweihänder","0"}
		};

	/**
	 * Collects the objects built by saveSetting until the last row is reached. It is never
	 * cleared, so a second run of saveSetting(0) would append every row again and save the whole
	 * table twice over.
	 */
	ArrayList<ParseObject> settingList = new ArrayList<>();

    /**
     * Builds one GameSystem object per row of arr by recursing once per index, then saves the
     * whole list. A run must start at i = 0, because only that call creates the progress bar that
     * the save callbacks dismiss. The recursion depth is arr.length + 1 frames. With a three-row
     * table, calls 0, 1 and 2 each add one object, and call 3 starts the save.
     */
    private void saveSetting(int i){
		// The first call of a run shows the blocking progress bar with the loading_pin text,
		// before any object is built.
		if(i==0) {
			progressDialog = AzaProgressBar.createProgressBar(this, getResources().getString(R.string.loading_pin));
			progressDialog.show();
		}
        // Once the index passes the last row, every object is in settingList, and all of them go
        // to the backend in a single call instead of one call per row.
        if(i>=arr.length)
            ParseUtils.getInstance().PinAndSaveAll(this, settingList, null, new ParseUtils.OnPinAndSaveListener() {
				@Override
				public void onSavedCorrectly(HashMap<String, Object> params, boolean pin) {
					// On success the progress bar opened at i = 0 is closed.
					progressDialog.dismiss();
				}

				// This handler is empty, so a connection error leaves the progress bar on screen.
				@Override
				public void onSavedConnectionError(HashMap<String, Object> params) {

				}

				// On a save error the progress bar is closed, just as on success; the error itself
				// is not shown to the user.
				@Override
				public void onSavedError(ParseException error, HashMap<String, Object> params, boolean pin) {
					progressDialog.dismiss();
				}
			}, true);
		else {
            // pair[0] is the name and pair[1] is the flag, as laid out in arr.
            String[] pair =arr[i];
            // Each row gets a new, unsaved object of class GameSystem, so running this again
            // creates new objects rather than updating the existing ones.
            ParseObject object = new ParseObject("GameSystem");
            object.put("Game",pair[0]);
            // Priority is stored as the string "0" or "1", not as a number, so queries that filter
            // or sort on it must compare strings.
            object.put("Priority",pair[1]);
            settingList.add(object);
			// The next row is handled only after this object is in the list, which keeps
			// settingList in the same order as arr.
			saveSetting(i+1);
        }
    }

	/**
	 * The framework calls this from setContentView, which means it runs inside onCreate before the
	 * URI has been parsed. The navigation is therefore posted to run 500 ms later, after onCreate
	 * has returned and the fields hold the parsed values; the delay also keeps the connecting
	 * layout visible for that time.
	 */
	@Override
	public void onContentChanged(){
	    // The superclass runs first so its own handling of the new content view is done before the
	    // timer is set.
	    super.onContentChanged();
		// The Handler is created on the UI thread, so the runnable also runs on the main thread,
		// where starting an activity and calling finish are allowed.
		new Handler().postDelayed(()->{
				// The target is the same login screen that openLoginPage opens, with the same
				// extras.
				Intent intent = new Intent(this, LoginMainPageActivity.class);
				// The id is passed even when it is null; only type is guarded.
				intent.putExtra("addSettingsId", addSettingsId);
				// The link's type "33" is sent as "m" (Master), any other as "p", as SettingsActivity reads it.
				if(type!=null)
					intent.putExtra("type", type.equals("33")?"m":"p");
				// The login screen is started before this one finishes, so there is no gap with no
				// activity showing.
				startActivity(intent);
				// Finishing removes this screen from the back stack, so Back from the login screen
				// does not return to the connecting layout.
				finish();
		}, 500);

	}

	/**
	 * Sets the layout, starts ad and billing setup, and parses the launch URI. The hand-off itself
	 * lives in onContentChanged.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This call triggers onContentChanged, so the 500 ms hand-off timer starts here.
		// Everything below it must finish within that window for its results to reach the login
		// screen.
		setContentView(R.layout.connecting);

		// Posting the setup moves it to a later turn of the main message loop, so onCreate can
		// finish the URI parsing first.
		new Handler().post(()-> {
			// Ads are prepared before billing; both use this activity as their context.
			Utils.getInstance().prepareAds(this);
			Utils.getInstance().prepareBilling(this);
        });

			// Reads the package's signatures with GET_SIGNATURES and passes each one to a new SHA
			// MessageDigest. Any failure, such as an unknown package name or a missing algorithm,
			// is caught and only printed, so onCreate goes on to the URI parsing.
			try {
				PackageInfo info = getPackageManager().getPackageInfo(
						"com.cytevo.rpg.campaign.manager",
						PackageManager.GET_SIGNATURES);
				for (Signature signature : info.signatures) {
					MessageDigest md = MessageDigest.getInstance("SHA");
					md.update(signature.toByteArray());
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		// Reads the setting id (s) and the type (t) from the query of the launch URI
		try {
			// getData() is null when the activity is started without a URI. The
			// NullPointerException this causes is caught below, and both fields stay null.
			String schemeSpecificPart = getIntent().getData().getSchemeSpecificPart();
			if(schemeSpecificPart!=null) {
				// The text after the first "?" is split into pairs on "&". For
				// "//host/path?s=abc&t=33" this gives ["s=abc", "t=33"]. If there is no "?", index
				// 1 is out of bounds, the exception is caught, and no field is set.
				String[] params = schemeSpecificPart.split("\\?")[1].split("&");
				// At least one pair is required. A URI with only "s=abc" still sets the setting id.
				if(params.length>0)
					for(String param: params) {
						// "s=abc" splits into ["s", "abc"]. A pair such as "s=" splits into just
						// ["s"], so keyValue[1] throws; the loop then stops, and pairs after it
						// are not read, while values already read are kept.
						String[] keyValue = param.split("=");
						// Keys other than "s" and "t" are ignored. If a key repeats, the last
						// value wins. Keys are matched case-sensitively.
						if(keyValue[0].equals("s"))
							addSettingsId = keyValue[1];
						else if(keyValue[0].equals("t"))
							type = keyValue[1];
					}
			}
		} catch(Throwable e) {
			// One catch covers every failure above: a missing URI, a missing "?", or a key with no
			// value. In each case the activity still forwards to the login screen, with whatever
			// values were parsed before the failure.
			e.printStackTrace();
		}

	}
	/**
	 * Builds the same intent as the delayed hand-off but does not call finish, so this screen
	 * stays on the back stack under the login screen.
	 */
	private void openLoginPage(View view){
		Intent intent = new Intent(this, LoginMainPageActivity.class);
		intent.putExtra("addSettingsId", addSettingsId);
		// A missing type means no "type" extra at all, rather than a default of "p".
		if(type!=null)
			intent.putExtra("type", type.equals("33")?"m":"p");
		startActivity(intent);
	}

	/**
	 * Runs two queries one after the other: it finds ForumContent rows with no Visibility, then
	 * loads their parent Forum rows and copies each forum's Visibility and a pointer to the forum
	 * onto the content. No callback chain starts unless the first query succeeds.
	 */
	private void loadForumVisibility(View view){
		ParseQuery contentQuery = ParseQuery.getQuery("ForumContent");
		ParseUtils parseUtils = ParseUtils.getInstance();
		// The query filters on the backend for rows that lack the field, so only content not yet
		// processed is fetched.
		contentQuery.whereDoesNotExist("Visibility");
		// At most 1000 rows are handled per call; more rows need further calls, and each call
		// picks up only rows still missing Visibility.
		contentQuery.setLimit(1000);
		// The final false is passed through unchanged to ParseUtils, as is the null params map.
		parseUtils.FindQueryAndPin(this, contentQuery, null, new ParseUtils.OnQueryAndPinListener() {
			@Override
			public void onQueryCorrectly(Object result, HashMap<String, Object> params, boolean pin) {
				// A null result ends the work here with nothing saved.
				if(result!=null) {
					// The unchecked cast assumes the listener delivers a List of ParseObject for a
					// find query.
					List<ParseObject> contents= (List<ParseObject>) result;
					List<String> forumIds = new ArrayList<>();
					for(ParseObject content:contents){
						// The contains check keeps each Parent id once. Five content rows under
						// two forums give a two-entry id list. A row with no Parent adds null, and
						// only once.
						if(!content.has("Visibility")&&!forumIds.contains(content.getString("Parent")))
							forumIds.add(content.getString("Parent"));
					}
					// Only forums whose objectId is in the collected list are fetched, again
					// capped at 1000.
					ParseQuery forumQuery = ParseQuery.getQuery("Forum");
					forumQuery.whereContainedIn("objectId", forumIds);
					forumQuery.setLimit(1000);
					// SelectActivity.this is needed because a bare this here would refer to the
					// anonymous listener, not the activity.
					ParseUtils.getInstance().FindQueryAndPin(SelectActivity.this, forumQuery, null, new ParseUtils.OnQueryAndPinListener() {
						@Override
						public void onQueryCorrectly(Object result, HashMap<String, Object> params, boolean pin) {
							// A null result from the forum query means no content row is updated.
							if(result!=null) {
								List<ParseObject> toSave=new ArrayList<>();
								List<ParseObject> forums= (List<ParseObject>) result;
								// contents is the list captured from the outer callback. Each
								// content row is matched against every fetched forum, and the
								// inner loop stops at the first forum whose id equals the row's
								// Parent.
								for(ParseObject content:contents) {
									if(!content.has("Visibility"))
										for (ParseObject forum : forums)
											if (forum.getObjectId().equals(content.getString("Parent"))) {
												// The forum's Visibility is copied as a string, and
												// ParentForum is set to point at the forum object
												// itself.
												content.put("Visibility", forum.getString("Visibility"));
												content.put("ParentForum", forum);
												// Only rows that found their parent forum are
												// queued; rows whose forum was not returned are left
												// untouched and come back on the next run.
												toSave.add(content);
												break;
											}
								}
								// All matched rows are saved in one background call. No callback
								// is attached, so the outcome is not observed here.
								ParseObject.saveAllInBackground(toSave);
							}

						}

						// Empty handler: after a connection error on the forum query, nothing is
						// saved.
						@Override
						public void onQueryConnectionError(HashMap<String, Object> params) {

						}

						// Empty handler: after a forum query error, the content rows keep no
						// Visibility and are fetched again on the next run.
						@Override
						public void onQueryError(ParseException e, HashMap<String, Object> params, boolean pin) {

						}
					}, false);
				}
			}

			// Empty handler: a connection error on the content query ends the process before any
			// forum is queried.
			@Override
			public void onQueryConnectionError(HashMap<String, Object> params) {

			}

			// Empty handler: a content query error is ignored and no further query is made.
			@Override
			public void onQueryError(ParseException e, HashMap<String, Object> params, boolean pin) {

			}
		}, false);

	}
    /**
     * This lifecycle override and the ones after it only call the superclass. Android requires
     * that super call, so any code added here must keep it.
     */
    @Override
	public void onStart() {
		super.onStart();
	}

    @Override
    public void onResume() {
        // Nothing is resumed here; the only timed work is the runnable already posted in
        // onContentChanged.
        super.onResume();
    }
	@Override
    public void onPause() {
        // Pausing does not cancel the posted hand-off runnable.
        super.onPause();
    }

	@Override
	public void onStop() {
    	// No resources of this activity are released on stop.
    	super.onStop();
	}

	@Override
    public void onDestroy() {
		// Destruction normally follows the finish call in the hand-off runnable.
		super.onDestroy();
	}

}
