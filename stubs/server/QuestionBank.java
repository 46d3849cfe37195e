/* Stand-in for the game's server (JalsaVan): its question bank. It ships as data in this file: the 21 topics of the
 * standard group (ids 1-21, the ids the app's category art is made for) and a few plain English general-knowledge
 * questions for the topics 1-9, the ones the standard group offers. Each row is: question, right answer, three wrong
 * answers; the game shuffles the four answers. Tests may add topics and questions (GameServer.addQuestion). */
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QuestionBank {

	public static class Category {
		public final int id;
		public final String name;

		Category(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	public static class Question {
		public final int id;
		public final int categoryId;
		public final String text;
		/** the right answer first, then the three wrong ones */
		public final String[] answers;

		Question(int id, int categoryId, String text, String[] answers) {
			this.id = id;
			this.categoryId = categoryId;
			this.text = text;
			this.answers = answers;
		}
	}

	private static final String[] TOPICS = {
		"Geography", "History", "Science", "Sports", "Music", "Literature", "Food & Drink", "Animals", "Space",
		"Film & TV", "Art", "Technology", "Language", "Mathematics", "Human Body", "Politics", "Myths & Legends",
		"Games", "Famous People", "Inventions", "Nature" };

	/** topic id, then rows of question, right answer, wrong, wrong, wrong */
	private static final Object[][] QUESTIONS = {
		{ 1, new String[][] {
			{ "What is the capital of Australia?", "Canberra", "Sydney", "Melbourne", "Perth" },
			{ "Which is the longest river in South America?", "Amazon", "Paraná", "Orinoco", "Magdalena" },
			{ "On which continent is Kenya?", "Africa", "Asia", "South America", "Oceania" },
			{ "What is the largest ocean on Earth?", "Pacific Ocean", "Atlantic Ocean", "Indian Ocean", "Arctic Ocean" },
			{ "Mount Everest lies on the border of Nepal and which country?", "China", "India", "Bhutan", "Pakistan" },
			{ "What is the capital of Canada?", "Ottawa", "Toronto", "Vancouver", "Montreal" },
			{ "Which is the largest hot desert in the world?", "Sahara", "Gobi", "Kalahari", "Atacama" },
			{ "Which country is shaped like a boot?", "Italy", "Greece", "Portugal", "Chile" } } },
		{ 2, new String[][] {
			{ "In which year did the Second World War end?", "1945", "1939", "1918", "1950" },
			{ "Who was the first President of the United States?", "George Washington", "Thomas Jefferson", "Abraham Lincoln", "John Adams" },
			{ "Which civilisation built Machu Picchu?", "The Inca", "The Aztecs", "The Maya", "The Olmecs" },
			{ "In which year did the Berlin Wall fall?", "1989", "1961", "1991", "1975" },
			{ "Which ship sank on its first voyage in 1912?", "Titanic", "Lusitania", "Britannic", "Queen Mary" },
			{ "Who was the first person to walk on the Moon?", "Neil Armstrong", "Buzz Aldrin", "Yuri Gagarin", "John Glenn" },
			{ "Julius Caesar was a leader of which ancient state?", "Rome", "Greece", "Egypt", "Persia" },
			{ "Which queen ruled England from 1558 to 1603?", "Elizabeth I", "Victoria", "Mary I", "Anne" } } },
		{ 3, new String[][] {
			{ "What is the chemical symbol for gold?", "Au", "Ag", "Gd", "Go" },
			{ "Which gas do plants take in for photosynthesis?", "Carbon dioxide", "Oxygen", "Nitrogen", "Hydrogen" },
			{ "At what temperature does water boil at sea level?", "100 °C", "90 °C", "80 °C", "120 °C" },
			{ "What is the hardest natural substance?", "Diamond", "Quartz", "Iron", "Granite" },
			{ "How many bones does an adult human have?", "206", "186", "226", "256" },
			{ "Which particle has a negative charge?", "Electron", "Proton", "Neutron", "Photon" },
			{ "What is the common name of H2O?", "Water", "Salt", "Hydrogen peroxide", "Ammonia" },
			{ "Who developed the theory of relativity?", "Albert Einstein", "Isaac Newton", "Niels Bohr", "Galileo Galilei" } } },
		{ 4, new String[][] {
			{ "How many players does a football (soccer) team have on the field?", "11", "10", "9", "12" },
			{ "In which sport is a shuttlecock used?", "Badminton", "Tennis", "Squash", "Table tennis" },
			{ "How often are the Summer Olympic Games normally held?", "Every four years", "Every two years", "Every year", "Every five years" },
			{ "How many points is a touchdown worth in American football?", "6", "3", "7", "2" },
			{ "In golf, what is a score of one stroke under par called?", "Birdie", "Eagle", "Bogey", "Albatross" },
			{ "Which country hosted the 2016 Summer Olympics?", "Brazil", "China", "United Kingdom", "Japan" },
			{ "How many rings are on the Olympic flag?", "5", "4", "6", "7" },
			{ "In tennis, what is a score of zero called?", "Love", "Nil", "Zero", "Duck" } } },
		{ 5, new String[][] {
			{ "How many keys does a standard piano have?", "88", "76", "96", "64" },
			{ "Who composed the \"Moonlight Sonata\"?", "Ludwig van Beethoven", "Wolfgang Amadeus Mozart", "Johann Sebastian Bach", "Frédéric Chopin" },
			{ "How many lines does a musical staff have?", "5", "4", "6", "7" },
			{ "Which band recorded \"Hey Jude\"?", "The Beatles", "The Rolling Stones", "Queen", "The Who" },
			{ "To which family of instruments does the trumpet belong?", "Brass", "Woodwind", "Strings", "Percussion" },
			{ "Who was known as the \"King of Pop\"?", "Michael Jackson", "Elvis Presley", "Prince", "Freddie Mercury" },
			{ "How many strings does a standard violin have?", "4", "5", "6", "3" },
			{ "Who was known as the \"King of Rock and Roll\"?", "Elvis Presley", "Chuck Berry", "Little Richard", "Buddy Holly" } } },
		{ 6, new String[][] {
			{ "Who wrote \"Romeo and Juliet\"?", "William Shakespeare", "Charles Dickens", "Jane Austen", "Mark Twain" },
			{ "Who wrote \"Pride and Prejudice\"?", "Jane Austen", "Emily Brontë", "Charlotte Brontë", "Virginia Woolf" },
			{ "In which novel does Captain Ahab appear?", "Moby-Dick", "Treasure Island", "The Old Man and the Sea", "Robinson Crusoe" },
			{ "Who wrote \"Nineteen Eighty-Four\"?", "George Orwell", "Aldous Huxley", "Ray Bradbury", "H. G. Wells" },
			{ "Which hobbit carries the One Ring to Mordor in \"The Lord of the Rings\"?", "Frodo Baggins", "Bilbo Baggins", "Samwise Gamgee", "Peregrin Took" },
			{ "Who wrote \"Don Quixote\"?", "Miguel de Cervantes", "Gabriel García Márquez", "Lope de Vega", "Jorge Luis Borges" },
			{ "Which detective lived at 221B Baker Street?", "Sherlock Holmes", "Hercule Poirot", "Philip Marlowe", "Miss Marple" },
			{ "Who wrote \"War and Peace\"?", "Leo Tolstoy", "Fyodor Dostoevsky", "Anton Chekhov", "Ivan Turgenev" } } },
		{ 7, new String[][] {
			{ "Which country does paella come from?", "Spain", "Italy", "Mexico", "Portugal" },
			{ "What is the main ingredient of guacamole?", "Avocado", "Tomato", "Green peas", "Cucumber" },
			{ "Which nut is marzipan made from?", "Almond", "Walnut", "Hazelnut", "Peanut" },
			{ "Sushi is a traditional dish of which country?", "Japan", "China", "Korea", "Thailand" },
			{ "What is the main ingredient of hummus?", "Chickpeas", "Lentils", "Kidney beans", "Green peas" },
			{ "Which spice is made from the stigmas of a crocus flower?", "Saffron", "Turmeric", "Paprika", "Cinnamon" },
			{ "Which pasta is shaped like grains of rice?", "Orzo", "Penne", "Farfalle", "Fusilli" },
			{ "Which drink is made from fermented grapes?", "Wine", "Beer", "Cider", "Sake" } } },
		{ 8, new String[][] {
			{ "What is the largest mammal in the world?", "Blue whale", "African elephant", "Giraffe", "Sperm whale" },
			{ "How many legs does a spider have?", "8", "6", "10", "12" },
			{ "What is the fastest land animal?", "Cheetah", "Lion", "Pronghorn", "Greyhound" },
			{ "What is a group of lions called?", "A pride", "A pack", "A herd", "A flock" },
			{ "Which flightless bird lives in Antarctica?", "Penguin", "Ostrich", "Emu", "Kiwi" },
			{ "What do giant pandas mainly eat?", "Bamboo", "Fish", "Berries", "Insects" },
			{ "Which animal is called the \"ship of the desert\"?", "Camel", "Horse", "Elephant", "Donkey" },
			{ "How many hearts does an octopus have?", "3", "1", "2", "4" } } },
		{ 9, new String[][] {
			{ "Which planet is closest to the Sun?", "Mercury", "Venus", "Mars", "Earth" },
			{ "Which planet is known as the Red Planet?", "Mars", "Jupiter", "Venus", "Saturn" },
			{ "What is the largest planet in our Solar System?", "Jupiter", "Saturn", "Neptune", "Earth" },
			{ "What is the name of our galaxy?", "The Milky Way", "Andromeda", "Triangulum", "Sombrero" },
			{ "Who was the first human in space?", "Yuri Gagarin", "Neil Armstrong", "Alan Shepard", "Valentina Tereshkova" },
			{ "Which planet is famous for its bright rings?", "Saturn", "Mars", "Mercury", "Venus" },
			{ "About how long does sunlight take to reach Earth?", "8 minutes", "8 seconds", "8 hours", "1 second" },
			{ "What is Earth's natural satellite called?", "The Moon", "Phobos", "Titan", "Europa" } } },
	};

	private final Map<Integer, Category> categories = new LinkedHashMap<Integer, Category>();
	private final Map<Integer, Question> questions = new LinkedHashMap<Integer, Question>();
	private int nextQuestionId = 1;

	public QuestionBank() {
		for (int i = 0; i < TOPICS.length; i++) addCategory(i + 1, TOPICS[i]);
		for (Object[] topic : QUESTIONS) {
			int categoryId = (Integer) topic[0];
			for (String[] row : (String[][]) topic[1]) add(categoryId, row[0], row[1], row[2], row[3], row[4]);
		}
	}

	public Category addCategory(int id, String name) {
		Category c = new Category(id, name);
		categories.put(id, c);
		return c;
	}

	public Question add(int categoryId, String text, String right, String wrong1, String wrong2, String wrong3) {
		if (!categories.containsKey(categoryId)) throw new IllegalArgumentException("no topic " + categoryId);
		Question q = new Question(nextQuestionId++, categoryId, text, new String[] { right, wrong1, wrong2, wrong3 });
		questions.put(q.id, q);
		return q;
	}

	public Category category(int id) {
		return categories.get(id);
	}

	public Question question(int id) {
		return questions.get(id);
	}

	public List<Question> questionsOf(int categoryId) {
		List<Question> list = new ArrayList<Question>();
		for (Question q : questions.values()) if (q.categoryId == categoryId) list.add(q);
		return list;
	}

	/** the topics a game can be played in: those with at least 2 questions (a round asks 2 per topic) */
	public boolean playable(int categoryId) {
		return categories.containsKey(categoryId) && questionsOf(categoryId).size() >= 2;
	}
}
